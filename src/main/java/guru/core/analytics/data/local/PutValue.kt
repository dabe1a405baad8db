/*
 * Picks the SharedPreferences getter or putter that matches a KClass by its simple name, so
 * generic code can read and write String, Int, Long, Float and Boolean values; any other type
 * throws Error.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import kotlin.reflect.KClass

// Fallback value per supported type; null for anything else.
@Suppress("UNCHECKED_CAST")
private fun <T : Any> KClass<T>.getDefault(): T? {
    // String is not listed, so it falls to null along with every unsupported type.
    return when (this.simpleName) {
        Int::class.simpleName -> -1
        Long::class.simpleName -> -1L
        Float::class.simpleName -> -1.0F
        Boolean::class.simpleName -> false
        else -> null
    } as T?
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, defaultValue: T?, key: String) =
    when (clazz.simpleName) {
        // A null default becomes "", -1, -1L, -1.0F or false by type, so
        // getFromPreference(Int::class, null, key) on a missing key returns -1.
        String::class.simpleName -> this.getString(key, defaultValue as String? ?: "") as T
        Int::class.simpleName -> this.getInt(key, defaultValue as Int? ?: -1) as T
        Long::class.simpleName -> this.getLong(key, defaultValue as Long? ?: -1L) as T
        Float::class.simpleName -> this.getFloat(key, defaultValue as Float? ?: -1.0F) as T
        Boolean::class.simpleName -> this.getBoolean(key, defaultValue as Boolean? ?: false) as T
        else -> throw Error("Not found type!")
    }

/**
 * Only stages the change on the editor; the caller must still commit or apply it.
 */
fun SharedPreferences.Editor.putValue(
    clazz: KClass<*>,
    value: Any,
    key: String
) {
    when (clazz.simpleName) {
        String::class.simpleName -> this.putString(key, value as String?)
        Int::class.simpleName -> this.putInt(key, value as Int)
        Long::class.simpleName -> this.putLong(key, value as Long)
        Float::class.simpleName -> this.putFloat(key, value as Float)
        Boolean::class.simpleName -> this.putBoolean(key, value as Boolean)
        else -> throw Error("Not found type!")
    }
}
