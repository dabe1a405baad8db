/*
 * Pairs an event with its options and stamps its creation time from elapsedRealtime.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

internal class PendingEvent(val item: EventItem, val options: AnalyticsOptions) {
    val at: Long = SystemClock.elapsedRealtime()
}
