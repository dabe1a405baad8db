/*
 * Forwards playback events from a MediaTracker to an Open Measurement MediaEvents object, logging
 * each event at debug level first. Each method makes exactly one MediaEvents call and catches and
 * logs the exception types listed for it, so those failures never reach the playback caller.
 * Duration and volume are fixed at construction and used only by the start event.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.MediaTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.media.InteractionType
import com.iab.omid.library.jungroup.adsession.media.MediaEvents

/**
 * Contains the functionality needed to send events from [MediaTracker].
 * Each event checks the ad session state before it is published.
 */
internal class VideoMediaTracker(private val mediaEvents: MediaEvents, private val duration: Float, private val volume: Float): MediaTracker {
    /**
     * Reports only the click interaction type; both argument and state errors are caught.
     */
    override suspend fun notifyClick() {
        DraraTixLog.d("onClick")
        try {
            mediaEvents.adUserInteraction(InteractionType.CLICK)
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${ex.localizedMessage}")
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * Only IllegalStateException is caught; any other exception type propagates to the caller.
     */
    override suspend fun notifyComplete() {
        DraraTixLog.d("onComplete")
        try {
            // The library checks the session state first; a failed check throws
            // IllegalStateException and the event is skipped.
            mediaEvents.complete()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * Pause and resume are forwarded independently; nothing here tracks pairing, so the library's
     * check decides.
     */
    override suspend fun notifyPause() {
        DraraTixLog.d("onPause")
        try {
            mediaEvents.pause()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyResume() {
        DraraTixLog.d("onResume")
        try {
            mediaEvents.resume()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * Logged and swallowed on a state error, like the other lifecycle events.
     */
    override suspend fun notifySkip() {
        DraraTixLog.d("onSkip")
        try {
            mediaEvents.skipped()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * Sends the start event with the duration and volume given to the constructor; their ranges are checked
     * by the OM library, which throws IllegalArgumentException when one is out of range.
     */
    override suspend fun notifyStart() {
        DraraTixLog.d("onStart")
        try {
            // When built by NativeOmSession.createMediaTracker, duration is in seconds, for
            // example 15.0f for a 15000 ms ad.
            mediaEvents.start(duration, volume)
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${ex.localizedMessage}")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * No playback position is tracked here; the caller decides when each quartile is reached.
     */
    override suspend fun notifyFirstQuartile() {
        DraraTixLog.d("onFirstQuartile")
        try {
            mediaEvents.firstQuartile()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * A repeated call is forwarded again, and the library's state check handles it.
     */
    override suspend fun notifyMidpoint() {
        DraraTixLog.d("onMidPoint")
        try {
            mediaEvents.midpoint()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * Follows the same catch-and-log pattern as the other quartile events.
     */
    override suspend fun notifyThirdQuartile() {
        DraraTixLog.d("onThirdQuartile")
        try {
            mediaEvents.thirdQuartile()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${ex.localizedMessage}")
        }
    }
}
