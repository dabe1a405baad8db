package com.moloco.sdk.internal.services

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.moloco.sdk.internal.services.analytics.AnalyticsService
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.utcNowEpochMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reports the app going to the background and back to the foreground while it lives.
 */
internal interface AnalyticsApplicationLifecycleTracker

internal class AnalyticsApplicationLifecycleTrackerImpl(
    lifecycle: Lifecycle,
    listener: SingleObserverBackgroundThenForegroundAnalyticsListener,
) : AnalyticsApplicationLifecycleTracker {
    /**
     * Main.immediate adds the observer at once when already on the main thread, and posts it
     * otherwise.
     */
    init {
        // A lifecycle takes observers on the main thread only.
        CoroutineScope(Dispatchers.Main.immediate).launch { lifecycle.addObserver(listener) }
    }
}

/**
 * Observes one lifecycle: each stop is a background event, the start after it a foreground event
 * with the time the app went away. The start an observer gets on being added is not reported.
 */
internal class SingleObserverBackgroundThenForegroundAnalyticsListener(
    private val analyticsService: AnalyticsService,
) : DefaultLifecycleObserver {
    /**
     * Null while no stop has been seen since the last reported start.
     */
    private var backgroundTimestamp: Long? = null

    override fun onStop(owner: LifecycleOwner) {
        // The same value is stored and sent, so the foreground event's last_bg_ts equals the
        // background event's ts.
        val timestamp = utcNowEpochMillis()
        backgroundTimestamp = timestamp
        analyticsService.recordApplicationBackground(timestamp)
    }

    override fun onStart(owner: LifecycleOwner) {
        // A start with no stop before it, such as the first one, reports nothing.
        val lastBackgroundTimestamp = backgroundTimestamp ?: return
        // Cleared so that each stop pairs with at most one foreground event.
        backgroundTimestamp = null
        analyticsService.recordApplicationForeground(utcNowEpochMillis(), lastBackgroundTimestamp)
    }
}
