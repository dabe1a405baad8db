/*
 * Sends a native ad's tracking URLs through PersistentHttpRequest. Impression URLs, including
 * image-pixel event trackers, pass through the URL transformer and go out at most once per
 * tracker. The click trackers of a link are sent unchanged on every trackLink call.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * Fires a native ad's impression trackers (once) and the click trackers of the links clicked.
 */
internal class NativeAdTracker(
    private val impressionTrackers: List<String>,
    private val eventTrackers: List<NativeOrtbResponse.EventTracker>,
    private val impressionTrackingUrlTransformer: (url: String) -> String,
    private val persistentHttpRequest: PersistentHttpRequest = PersistentHttpRequest(),
) {
    private var impressionTracked = false

    fun trackImpressions() {
        // The flag is set before anything is sent, so a second call does nothing even if the first
        // one is still sending.
        if (impressionTracked) return
        impressionTracked = true
        // Only event 1 with method 1 and a non-null url qualifies; these are sent after the plain
        // imptrackers.
        val pixels = eventTrackers.filter { it.event == 1 && it.method == 1 }.mapNotNull { it.url }
        (impressionTrackers + pixels).forEach { persistentHttpRequest.send(impressionTrackingUrlTransformer(it)) }
    }

    fun trackLink(link: NativeOrtbResponse.Link) {
        link.clickTrackerUrls.forEach { persistentHttpRequest.send(it) }
    }
}
