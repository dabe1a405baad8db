/*
 * Writes debug messages to Android's log under the fixed tag UniWebView, through one shared
 * instance.
 */
package com.dralanix.uniwebview

import android.util.Log

class Logger {
    companion object {
        private val sharedInstance = Logger()
        val instance get() = sharedInstance
    }

    fun debug(message: String) {
        Log.d("UniWebView", message)
    }
}
