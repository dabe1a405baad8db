package com.moloco.sdk.internal

import android.util.Log

/**
 * The SDK's log. Debug lines show only when the system property [DEBUG_LOGS_PROPERTY] is "true".
 */
internal object MolocoLogger {
    private const val DEFAULT_TAG = "Moloco"
    private const val DEBUG_LOGS_PROPERTY = "debug.moloco.enable_logs"

    /**
     * Errors and warnings always log; only debug goes through the property check.
     */
    fun error(tag: String = DEFAULT_TAG, message: String, exception: Throwable? = null) {
        // A null exception logs the message alone.
        Log.e(tag, message, exception)
    }

    fun warn(tag: String = DEFAULT_TAG, message: String) {
        Log.w(tag, message)
    }

    fun debug(tag: String = DEFAULT_TAG, message: String) {
        if (AdbUtil.canShowLogs(DEBUG_LOGS_PROPERTY)) Log.d(tag, message)
    }
}
