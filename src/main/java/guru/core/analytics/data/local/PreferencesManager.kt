/*
 * Holds one shared set of analytics flags, event counters, an upload base URL, a host address JSON
 * string and a foreground duration total under the preference name NAME. Each property is
 * delegated to bind with its key. The duration total can also be read and written straight through
 * sharedPreferencesDirectly using the same key constant.
 */
package guru.core.analytics.data.local

import android.content.Context

internal class PreferencesManager private constructor(context: Context) : PreferenceHolder(context,NAME) {
    companion object {
        private const val NAME = "guru_analytics"
        const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"

        @Volatile
        private var instance: PreferencesManager? = null
        fun getInstance(context: Context): PreferencesManager {
            // Checks the volatile field before and after taking the lock, so racing first callers
            // still build only one instance.
            return instance ?: synchronized(this) {
                // Keeping the application context stops the singleton from holding an Activity
                // alive.
                instance ?: PreferencesManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    var isFirstOpen: Boolean? by bind(Boolean::class, "is_first_open") {
        true
    }

    var eventCountAll: Int? by bind(Int::class, "event_count_all") {
        0
    }

    var eventCountDeleted: Int? by bind(Int::class, "event_count_deleted") {
        0
    }

    var eventCountUploaded: Int? by bind(Int::class, "event_count_uploaded") {
        0
    }

    var uploadEventBaseUrl: String? by bind(String::class, "update_event_base_url") {
        ""
    }

    var totalDurationFgEvent: Long? by bind(Long::class, KEY_TOTAL_DURATION_FG_EVENT) {
       0L
    }

    var hostAddressJson: String? by bind(String::class, "host_address"){
        ""
    }

    private fun getLongDirectly(key: String, defValue: Long = 0L): Long {
        return sharedPreferencesDirectly.getLong(key, defValue)
    }

    private fun setLongDirectly(key: String, value: Long) {
        // commit() blocks until the value is written, unlike apply().
        sharedPreferencesDirectly.edit().putLong(key, value).commit()
    }

    fun getTotalDurationFgEvent(): Long {
        // If the key holds a value of another type, getLong throws, and any such failure reads as
        // 0L.
        return try {
            getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, 0L)
        } catch (e: Throwable) {
            0L
        }
    }

    fun setTotalDurationFgEvent(duration: Long) {
        setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, duration)
    }
}
