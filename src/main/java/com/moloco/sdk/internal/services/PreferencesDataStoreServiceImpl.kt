package com.moloco.sdk.internal.services

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.moloco.sdk.internal.MolocoLogger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Implementation of [DataStoreService] backed by a Preferences [DataStore].
 */
class PreferencesDataStoreServiceImpl(
    private val dataStore: DataStore<Preferences>
): DataStoreService {

    private suspend inline fun <T> typeSet(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    override suspend fun <T> set(key: String, newValue: T) {
        // The runtime type of newValue picks the key type, so the same name stored as Int and read
        // with getLong yields null; readers must use the matching getter. Int is checked before
        // Long, so an Int value is never widened.
        when (newValue) {
            is Int -> typeSet(PreferencesKeys.intKey(key), newValue)
            is String -> typeSet(PreferencesKeys.stringKey(key), newValue)
            is Float -> typeSet(PreferencesKeys.floatKey(key), newValue)
            is Double -> typeSet(PreferencesKeys.doubleKey(key), newValue)
            is Long -> typeSet(PreferencesKeys.longKey(key), newValue)
            is Boolean -> typeSet(PreferencesKeys.booleanKey(key), newValue)
            else -> {
                // Other types, including null, are logged and dropped without writing or throwing,
                // so callers get no signal that nothing was stored.
                MolocoLogger.warn(
                    "ContentValues",
                    "Unexpected value type: $newValue for key: $key"
                )
            }
        }
    }

    /**
     * first() takes the current snapshot and stops collecting, so this reads once rather than
     * observing changes. A missing key, or one stored under another type, returns null.
     */
    override suspend fun getBoolean(key: String): Boolean? =
        dataStore.data.map { it[PreferencesKeys.booleanKey(key)] }.first()

    override suspend fun getInt(key: String): Int? =
        dataStore.data.map { it[PreferencesKeys.intKey(key)] }.first()

    override suspend fun getLong(key: String): Long? =
        dataStore.data.map { it[PreferencesKeys.longKey(key)] }.first()

    override suspend fun getDouble(key: String): Double? =
        dataStore.data.map { it[PreferencesKeys.doubleKey(key)] }.first()

    override suspend fun getFloat(key: String): Float? =
        dataStore.data.map { it[PreferencesKeys.floatKey(key)] }.first()

    override suspend fun getString(key: String): String? =
        dataStore.data.map { it[PreferencesKeys.stringKey(key)] }.first()

    /**
     * Removing a key that is absent, or stored under another type, leaves the store unchanged.
     */
    override suspend fun removeBoolean(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.booleanKey(key)) }
    }

    override suspend fun removeInt(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.intKey(key)) }
    }

    override suspend fun removeLong(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.longKey(key)) }
    }

    override suspend fun removeDouble(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.doubleKey(key)) }
    }

    override suspend fun removeFloat(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.floatKey(key)) }
    }

    override suspend fun removeString(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.stringKey(key)) }
    }
}
