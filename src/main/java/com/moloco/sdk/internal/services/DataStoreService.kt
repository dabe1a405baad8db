package com.moloco.sdk.internal.services

/**
 * The interface for all local data storage service. Provides basic CRUD operations for supported data types
 * (String, Int, Float, Double, Long, Boolean) to manage DataStore's data. This interface also supports a generic
 * method for storing values.
 */
internal interface DataStoreService {

    /**
     * Retrieves value from the data store as String.
     * @property key Data's unique identifier.
     */
    suspend fun getString(key: String): String?

    /**
     * Saves value into the data store.
     * @property key Data's unique identifier.
     * @property newValue Value of the data that will be stored.
     */
    suspend fun <T> set(key: String, newValue: T)

    /**
     * Removes value from the data store as String.
     * @property key Data's unique identifier.
     */
    suspend fun removeString(key: String)

    /**
     * Retrieves value from the data store as Int.
     * @property key Data's unique identifier.
     */
    suspend fun getInt(key: String): Int?

    /**
     * Removes value from the data store as Int.
     * @property key Data's unique identifier.
     */
    suspend fun removeInt(key: String)

    /**
     * Retrieves value from the data store as Float.
     * @property key Data's unique identifier.
     */
    suspend fun getFloat(key: String): Float?

    /**
     * Removes value from the data store as Float.
     * @property key Data's unique identifier.
     */
    suspend fun removeFloat(key: String)

    /**
     * Retrieves value from the data store as Double.
     * @property key Data's unique identifier.
     */
    suspend fun getDouble(key: String): Double?

    /**
     * Removes value from the data store as Double.
     * @property key Data's unique identifier.
     */
    suspend fun removeDouble(key: String)

    /**
     * Retrieves value from the data store as Long.
     * @property key Data's unique identifier.
     */
    suspend fun getLong(key: String): Long?

    /**
     * Removes value from the data store as Long.
     * @property key Data's unique identifier.
     */
    suspend fun removeLong(key: String)


    /**
     * Retrieves value from the data store as Boolean.
     * @property key Data's unique identifier.
     */
    suspend fun getBoolean(key: String): Boolean?

    /**
     * Removes value from the data store as Boolean.
     * @property key Data's unique identifier.
     */
    suspend fun removeBoolean(key: String)
}
