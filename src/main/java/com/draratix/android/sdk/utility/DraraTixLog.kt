/*
 * Writes error and debug messages to Android's log under one fixed tag.
 */
package com.draratix.android.sdk.utility

import android.util.Log

object DraraTixLog {
    private const val TAG = "DraraTix"

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }
}
