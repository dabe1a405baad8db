/*
 * Lets a property delegate on a PreferenceHolder clear its value and cache.
 */
package guru.core.analytics.data.local

import kotlin.reflect.KProperty

interface Clearable {
    fun clear(thisRef: PreferenceHolder, property: KProperty<*>)

    fun clearCache()
}
