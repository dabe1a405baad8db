/*
 * Delivers events with their options, sets properties by name and value, and removes properties by
 * key.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

interface EventDeliver {
    fun deliverEvent(item: EventItem, options: AnalyticsOptions)

    fun deliverProperty(name: String, value: String)

    fun removeProperties(keys: Set<String>)
}
