package guru.core.analytics.utils

import android.annotation.SuppressLint

/**
 * @suppress
 */
internal object SystemProperties {
    /**
     * Reads an Android system property; unset, empty or unreadable gives null.
     */
    @SuppressLint("PrivateApi")
    fun read(key: String): String? = try {
        // The class is hidden from the public SDK, so it is reached by reflection; any failure to
        // find or call it gives null.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as? String
    } catch (_: Exception) {
        // Empty results become null as well, so callers can't tell an unset property from an empty
        // one.
        null
    }?.takeIf { it.isNotEmpty() }
}
