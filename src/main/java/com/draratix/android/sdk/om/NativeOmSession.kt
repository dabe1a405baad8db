/*
 * Creates and drives an Open Measurement session for a natively played VAST video ad.
 * createAdSession builds the context from the ad's verifications through buildAdSessionContext,
 * creates the session with native ownership, registers the view and starts the session, then
 * signals load with skip properties and an impression. The ad-event and media-event objects made
 * from the session stay in fields. createMediaTracker reads the media-event field, so it reports
 * events only when called after a createAdSession that made that object, and otherwise returns a
 * tracker that does nothing.
 */
package com.draratix.android.sdk.om

import android.text.TextUtils
import android.view.View

import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastVerification
import com.draratix.android.sdk.tracking.MediaTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.AdEvents
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.VerificationScriptResource
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.adsession.media.Position
import com.iab.omid.library.jungroup.adsession.media.VastProperties

import java.net.URL

/**
 * Represents an OM session used for VAST ads.
 *
 * @constructor Creates a [NativeOmSession] instance.
 *
 * @param omPartner the OM partner information that's being used to initialize this [OmSession]
 * @param omJsContent the content of the Open Measurement JavaScript
 * @param vastAd the VAST ad whose verifications and skip offset are used for the session
 * @param customReferenceData reference id string for the creative
 *
 */
internal class NativeOmSession(
    private val omPartner: Partner,
    private val omJsContent: String,
    private val vastAd: VastAd,
    private val customReferenceData: String,
    private val threadAssert: ThreadAssert
) : OmSession {
    /**
     * Null until a session is created; clearAdSession resets only this field and leaves adEvents
     * and mediaEvents as they were.
     */
    private var adSession: AdSession? = null
    /**
     * Created only from a live session; while null, the load and impression signals below are
     * skipped.
     */
    private var adEvents: AdEvents? = null
    /**
     * Read by createMediaTracker to choose between a real tracker and a no-op one.
     */
    private var mediaEvents: MediaEvents? = null

    override fun clearAdSession() {
        adSession = null
    }

    override fun getAdSession(): AdSession? {
        return adSession
    }

    override fun createAdSession(adView: View) {
        try {
            // Null when omJsContent is empty; an oversized customReferenceData throws
            // IllegalArgumentException, which the catch below logs.
            val adSessionContext =
                buildAdSessionContext(
                    vastAd.getVerifications()
                )

            if (adSessionContext == null) {
                DraraTixLog.e("OM AdSessionContext is null.")
            } else {
                val adSessionConfiguration =
                    AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                    )
                // Not caught by this try, so it propagates to the caller before the view is
                // registered.
                if (!Omid.isActive()) {
                    throw IllegalStateException("Method called before OM SDK activation")
                }
                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
            }
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // Called whether or not a session was created above.
        registerAdView(adView)

        // adEvents can only be created if the adSession creation was successful
        adSession?.apply {
            // If AdEvents creation throws, MediaEvents is not attempted and mediaEvents keeps its
            // earlier value.
            try {
                adEvents = AdEvents.createAdEvents(this)
                mediaEvents = MediaEvents.createMediaEvents(this)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${e.localizedMessage}")
            } catch (e: IllegalStateException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${e.localizedMessage}")
            }
        }

        // Same field as adSession above; nothing starts when creation failed.
        getAdSession()?.start()

        try {
            // With adEvents null the safe call skips the argument, so the skip properties are
            // never computed.
            adEvents?.loaded(
                vastAd.timing.let { timing ->
                    val skipOffset = timing.skipOffset
                    // A skip offset is reported only when it is nonzero and before the end. For
                    // example, 5000 ms out of 30000 ms is reported as skippable at 5.0 seconds,
                    // and 5500 ms at 5.5 seconds.
                    if (skipOffset != 0L && skipOffset < timing.duration) {
                        VastProperties.createVastPropertiesForSkippableMedia(skipOffset / 1000f, true, Position.STANDALONE)
                    } else {
                        // Covers a zero offset and an offset at or past the end, such as 30000 ms
                        // of 30000 ms.
                        VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
                    }
                }
            )
        } catch (e: Exception) {
            DraraTixLog.e("Error signaling ad load event with error msg - ${e.localizedMessage}")
        }

        try {
            // Sent even if signalling load failed, because each signal has its own try.
            adEvents?.impressionOccurred()
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error signaling impression with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error signaling impression with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Returns null when omJsContent is empty, without checking customReferenceData. Each
     * JavaScript resource of each verification becomes one script resource; an entry that throws
     * is logged and dropped, so the list may be empty or shorter than the input.
     */
    fun buildAdSessionContext(vastAdVerifications: ArrayList<VastVerification>): AdSessionContext? {
        var adSessionContext: AdSessionContext? = null

        if (omJsContent.isNotEmpty()) {
            val verificationScriptResourceList = ArrayList<VerificationScriptResource>()

            vastAdVerifications.forEach { vastVerification ->
                vastVerification.javaScriptResources.forEach { javaScriptResource ->
                    try {
                        // Parameters decide the variant; with parameters, vendorKey and parameters
                        // must both be non-empty, or the entry is dropped.
                        val verificationScriptResource = if (vastVerification.verificationParameters != null) {
                            val vendorKey = vastVerification.vendorKey
                            // Built before the checks below, so a malformed URL also drops the
                            // entry through the general catch.
                            val url = URL(javaScriptResource.url)
                            val verificationParameters = vastVerification.verificationParameters
                            if (TextUtils.isEmpty(vendorKey)) {
                                throw IllegalArgumentException("VendorKey is null or empty")
                            }
                            if (TextUtils.isEmpty(verificationParameters)) {
                                throw IllegalArgumentException("VerificationParameters is null or empty")
                            }
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                vendorKey,
                                url,
                                verificationParameters
                            )
                        } else {
                            // Needs only a parseable URL; vendorKey is ignored on this path.
                            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(javaScriptResource.url))
                        }
                        verificationScriptResourceList.add(verificationScriptResource)
                    } catch (e: Exception) {
                        DraraTixLog.e("Error converting vast AdVerification to OM VerificationScriptResource - ${e.localizedMessage}")
                    }
                }
            }

            // Outside the per-entry catch, so 257 characters end the whole build and reach
            // createAdSession's handler; 256 pass.
            if (customReferenceData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            adSessionContext =
                AdSessionContext.createNativeAdSessionContext(
                    omPartner,
                    omJsContent,
                    verificationScriptResourceList,
                    null,
                    customReferenceData
                )
        }

        return adSessionContext
    }

    override fun createMediaTracker(volume: Float): MediaTracker {
        // Duration goes from milliseconds to seconds, so 30000 ms becomes 30.0f; without
        // mediaEvents a NoOpMediaTracker is returned.
        return mediaEvents?.let { VideoMediaTracker(it, vastAd.timing.duration / 1000f, volume) } ?: NoOpMediaTracker()
    }
}
