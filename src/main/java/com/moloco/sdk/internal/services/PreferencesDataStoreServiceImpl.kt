/*
 * Stores and reads single settings in a Preferences DataStore supplied by the caller. The set
 * method picks a typed preferences key from the runtime type of the value and commits it with an
 * edit. Each getter maps the data flow to one typed key and takes its first emission, so it
 * returns a snapshot rather than watching for changes. Int, String, Float, Double, Long and
 * Boolean are supported, and a value should be read back with the getter for the type it was
 * stored with.
 */
package com.moloco.sdk.internal.services

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.moloco.sdk.internal.MolocoLogger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Implementation of [DataStoreService] backed by a Preferences [DataStore].
 */
internal class PreferencesDataStoreServiceImpl(
    private val dataStore: DataStore<Preferences>
): DataStoreService {

    /**
     * The edit call runs the assignment as one atomic read-modify-write and suspends until
     * DataStore has written it.
     */
    private suspend inline fun <T> typeSet(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    override suspend fun <T> set(key: String, newValue: T) {
        // Kotlin type checks are exact, so set("n", 5) writes an Int key while set("n", 5L) writes
        // a Long key under the same name.
        when (newValue) {
            is Int -> typeSet(intPreferencesKey(key), newValue)
            is String -> typeSet(stringPreferencesKey(key), newValue)
            is Float -> typeSet(floatPreferencesKey(key), newValue)
            is Double -> typeSet(doublePreferencesKey(key), newValue)
            is Long -> typeSet(longPreferencesKey(key), newValue)
            is Boolean -> typeSet(booleanPreferencesKey(key), newValue)
            else -> {
                // A null or an unsupported type such as a list ends up here: it is only logged,
                // nothing is stored and no exception is thrown, so set cannot clear a key.
                MolocoLogger.warn(
                    "ContentValues",
                    "Unexpected value type: $newValue for key: $key"
                )
            }
        }
    }

    /**
     * The first() call returns the current stored value and stops collecting; the result is null
     * when the key was never set.
     */
    override suspend fun getBoolean(key: String): Boolean? =
        dataStore.data.map { it[booleanPreferencesKey(key)] }.first()

    override suspend fun getInt(key: String): Int? =
        dataStore.data.map { it[intPreferencesKey(key)] }.first()

    override suspend fun getLong(key: String): Long? =
        dataStore.data.map { it[longPreferencesKey(key)] }.first()

    override suspend fun getDouble(key: String): Double? =
        dataStore.data.map { it[doublePreferencesKey(key)] }.first()

    override suspend fun getFloat(key: String): Float? =
        dataStore.data.map { it[floatPreferencesKey(key)] }.first()

    override suspend fun getString(key: String): String? =
        dataStore.data.map { it[stringPreferencesKey(key)] }.first()

    /**
     * Each remove method builds a key of its named type and commits through edit, the same way set
     * does.
     */
    override suspend fun removeBoolean(key: String) {
        dataStore.edit { it.remove(booleanPreferencesKey(key)) }
    }

    override suspend fun removeInt(key: String) {
        dataStore.edit { it.remove(intPreferencesKey(key)) }
    }

    override suspend fun removeLong(key: String) {
        dataStore.edit { it.remove(longPreferencesKey(key)) }
    }

    override suspend fun removeDouble(key: String) {
        dataStore.edit { it.remove(doublePreferencesKey(key)) }
    }

    override suspend fun removeFloat(key: String) {
        dataStore.edit { it.remove(floatPreferencesKey(key)) }
    }

    override suspend fun removeString(key: String) {
        dataStore.edit { it.remove(stringPreferencesKey(key)) }
    }
}
