/*
 * Three event counters for all, deleted and uploaded, each starting at zero.
 */
package guru.core.analytics.data.db.model

data class EventStatistic(
    val eventCountAll: Int = 0,
    val eventCountDeleted: Int = 0,
    val eventCountUploaded: Int = 0
)
