package com.draratix.android.sdk.om

import android.view.View

import com.draratix.android.sdk.tracking.MediaTracker
import com.iab.omid.library.jungroup.adsession.AdSession

/**
 * An Open Measurement session for one ad view.
 */
internal interface OmSession {
    fun clearAdSession()

    /**
     * May return null; registerAdView and callers such as the example's printout skip a missing
     * session.
     */
    fun getAdSession(): AdSession?

    fun createAdSession(adView: View)

    /**
     * Sessions without media events get a tracker that does nothing.
     */
    fun createMediaTracker(volume: Float): MediaTracker = NoOpMediaTracker()

    /**
     * Registers the view on the current session; without a session there is nothing to register.
     */
    fun registerAdView(adView: View) {
        getAdSession()?.registerAdView(adView)
    }
}
