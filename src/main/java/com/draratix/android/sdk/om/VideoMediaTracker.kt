package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.MediaTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.d.d_2

/**
 * Contains the functionality needed to send events from [MediaTracker].
 * Each event checks the ad session state before it is published.
 */
internal class VideoMediaTracker(private val mediaEvents: MediaEvents, private val volume: Float): MediaTracker {
    /**
     * Each notifier catches the expected exceptions and logs them, so a tracking failure never
     * stops playback code.
     */
    override suspend fun notifyClick() {
        DraraTixLog.d("onClick")
        try {
            mediaEvents.a()
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${ex.localizedMessage}")
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyComplete() {
        DraraTixLog.d("onComplete")
        try {
            // Checks the session state first; a failed check throws IllegalStateException and the
            // event is skipped.
            d_2.a(mediaEvents.a)
            // The strings sent here are the OM media event names, so they must match exactly, for
            // example "skipped" and not "skip".
            mediaEvents.a.e.a("complete")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyPause() {
        DraraTixLog.d("onPause")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("pause")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyResume() {
        DraraTixLog.d("onResume")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("resume")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifySkip() {
        DraraTixLog.d("onSkip")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("skipped")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${ex.localizedMessage}")
        }
    }

    /**
     * Sends the start event with the volume given to the constructor; the value range is checked
     * by the OM library, which throws IllegalArgumentException when it is out of range.
     */
    override suspend fun notifyStart() {
        DraraTixLog.d("onStart")
        try {
            mediaEvents.a(volume)
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${ex.localizedMessage}")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyFirstQuartile() {
        DraraTixLog.d("onFirstQuartile")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("firstQuartile")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyMidpoint() {
        DraraTixLog.d("onMidPoint")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("midpoint")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${ex.localizedMessage}")
        }
    }

    override suspend fun notifyThirdQuartile() {
        DraraTixLog.d("onThirdQuartile")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("thirdQuartile")
        } catch (ex: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${ex.localizedMessage}")
        }
    }
}
