/*
 * Reads Android system properties through reflection so that a property can switch log output on.
 */
package com.moloco.sdk.internal

import android.annotation.SuppressLint
import android.text.TextUtils

internal object AdbUtil {
    @Suppress("UNCHECKED_CAST")
    @SuppressLint("PrivateApi")
    private fun getSystemProperty(key: String): String? {
        // Any failure, such as the class or method being unavailable, is swallowed and treated
        // like an unset property.
        try {
            val spClazz = Class.forName("android.os.SystemProperties")
            val method = spClazz.getMethod("get", String::class.java)
            val result = method.invoke(null, key) as String
            return if (TextUtils.isEmpty(result)) null else result
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Only the text "true", in any letter case, gives true; a null property or any other text
     * gives false.
     */
    fun canShowLogs(key: String): Boolean =
        getSystemProperty(key).toBoolean()
}
