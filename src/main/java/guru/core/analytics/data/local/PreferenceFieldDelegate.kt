/*
 * Property delegate that ties one SharedPreferences key of type T to a PreferenceHolder property.
 * Reads check the shared CACHE first, then read the preference file synchronously, and fall back
 * to the default supplier when the key is missing or anything throws. Writes update the cache at
 * once and persist later on the single-thread SCHEDULER, so a read right after a write sees the
 * new value before it reaches disk.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import guru.core.analytics.data.local.PreferenceHolder.Companion.CACHE
import guru.core.analytics.data.local.PreferenceHolder.Companion.SCHEDULER
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import timber.log.Timber

class PreferenceFieldDelegate<T : Any>(
    private val clazz: KClass<T>, private val key: String, private val default: () -> T
) : ReadWriteProperty<PreferenceHolder, T?>,
    Clearable {
    /**
     * Holds the last value read or written through this delegate; readValue never consults it.
     */
    var field: T? = null

    /**
     * Clearing is a write of null, which evicts the cache entry and removes the key.
     */
    override fun clear(thisRef: PreferenceHolder, property: KProperty<*>) {
        setValue(thisRef, property, null)
    }

    override fun clearCache() {
        field = null
    }

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? =
        readValue(thisRef, property).also { this.field = it }

    private fun getValue(sharedPreferences: SharedPreferences, property: KProperty<*>): Result<T> {
        val result = if (sharedPreferences.contains(key)) {
            sharedPreferences.getFromPreference<T>(clazz, default(), key)
        } else {
            default()
        }

        return Result(result)
    }

    @Suppress("UNCHECKED_CAST")
    private fun readValue(thisRef: PreferenceHolder, property: KProperty<*>): T? = try {
        (CACHE.get(key)?.takeIf { clazz.isInstance(it) } ?: getValue(
            thisRef.sharedPreferencesDirectly,
            property
        ).value) as T?
    } catch (_: Throwable) {
        default()
    }


    private fun removeValue(thisRef: PreferenceHolder) {
        CACHE.remove(key)
        thisRef.sharedPreferences.subscribeOn(SCHEDULER)
            .subscribe({ sharedPreferences ->
                sharedPreferences.edit().remove(key).commit()
            }) { e -> Timber.e(e, "removeValue error!") }

    }

    private fun saveNewValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        // The cache changes before the write is queued, so later reads reflect the new value while
        // persistence is still pending.
        if (value != null) CACHE.put(key, value) else CACHE.remove(key)
        thisRef.sharedPreferences.subscribeOn(SCHEDULER)
            .subscribe({ sharedPreferences ->
                if (value == null) {
                    removeValue(thisRef)
                } else sharedPreferences.edit { putValue(clazz, value, key) }
            }) { e ->
                e.printStackTrace()
                Log.d("Preference", "====> jdoe saveNewValue error!", e)
            }

    }


    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        field = value
        saveNewValue(thisRef, property, value)
    }

    private inner class Result<R>(val value: R?) {

    }
}
