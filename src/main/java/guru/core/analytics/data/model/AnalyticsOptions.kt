package guru.core.analytics.data.model

import guru.core.analytics.data.db.model.EventPriority

/**
 * AnalyticsOptions is a data class that holds customizable options for an analytics request.
 * It primarily manages event priority settings.
 *
 * @property priority Defines the priority level of the analytics event, one of the [EventPriority] values.
 *  Defaults to 10.
 */

data class AnalyticsOptions(
    @EventPriority val priority: Int = 10
)
