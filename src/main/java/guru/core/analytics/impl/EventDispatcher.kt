/*
 * Writes analytics events to GuruAnalyticsDatabase, but holds them in an in-memory queue until
 * start() is called. When the queue is flushed, each event's wait time is passed to
 * EventInfoStore.deriveEvent as ahead. User property calls skip the queue and go straight to
 * EventInfoStore.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal object EventDispatcher : EventDeliver {
    private val pendingEvents = ConcurrentLinkedQueue<PendingEvent>()
    private val started = AtomicBoolean(false)

    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            while (true) {
                // poll returns null once the queue is empty, which ends the drain. Events offered
                // by other threads during the drain are also picked up.
                val pendingEvent = pendingEvents.poll() ?: return
                val now = SystemClock.elapsedRealtime()
                // Example: an event queued at 10000 and flushed at now=12500 is stored with
                // ahead=2500 milliseconds of elapsedRealtime.
                val delta = now - pendingEvent.at
                val event = pendingEvent.item
                GuruAnalyticsDatabase.getInstance().eventDao()
                    .addEvent(
                        EventInfoStore.deriveEvent(
                            event,
                            pendingEvent.options.priority,
                            ahead = delta
                        )
                    )
            }
        }
    }

    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (started.get()) {
            Timber.d("EventDispatcher deliverEvent!")
            // Draining here catches events that were offered after start's own drain finished, so
            // they are written before this one.
            dispatchPendingEvent()
            GuruAnalyticsDatabase.getInstance().eventDao()
                .addEvent(EventInfoStore.deriveEvent(item, options.priority))
        } else {
            Timber.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(PendingEvent(item, options))
        }
    }

    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name, value)
    }

    override fun removeProperties(keys: Set<String>) {
        EventInfoStore.removeUserProperties(keys)
    }

    fun start() {
        // compareAndSet lets only one caller run the drain and set the audit flag, even if start
        // is called again or from several threads.
        if (started.compareAndSet(false, true)) {
            Timber.d("EventDispatcher started!")
            dispatchPendingEvent()
            GuruAnalyticsAudit.eventDispatcherStarted = true
        }
    }
}
