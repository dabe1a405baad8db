/*
 * Builds and starts an Open Measurement ad session for an ad shown in a WebView, from a JSON
 * session description. createAdSession parses the JSON, picks whether page JavaScript owns media
 * events, builds the context and configuration, creates the session, registers the view and starts
 * the session. getAdSession and clearAdSession read and drop the one stored session.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView

import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.JsonUtils
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents an OM session used for HTML ads.
 *
 * @constructor Creates an [HtmlOmSession] instance.
 *
 * @param omPartner the OM partner information that's being used to initialize this [OmSession]
 * @param sessionData the JSON representation of the ad session
 *
 */
internal class HtmlOmSession(
    private val omPartner: Partner,
    private val sessionData: String
) : OmSession {

    /**
     * Set only by a successful createAdSession and reset by clearAdSession; a caught creation
     * failure leaves whatever it held before.
     */
    private var adSession: AdSession? = null

    override fun clearAdSession() {
        adSession = null
    }

    override fun getAdSession(): AdSession? {
        return adSession
    }

    @Throws(JSONException::class)
    override fun createAdSession(adView: View) {
        // Malformed JSON or a missing "forVideo" key throws JSONException out of the method before
        // any state changes.
        val jsonObject = JSONObject(sessionData)
        val forVideo = jsonObject.getBoolean("forVideo")
        val customData = JsonUtils.optStringOrNull("customData", jsonObject)

        // For example, {"forVideo":true} gives JAVASCRIPT media events, and false gives NONE.
        val mediaEventsOwner =
            if (forVideo) {
                Owner.JAVASCRIPT
            } else {
                Owner.NONE
            }

        // A view that is not a WebView throws ClassCastException here.
        val webView = adView as WebView

        try {
            // 256 characters pass and 257 fail; the failure is caught below and logged.
            if (customData != null && customData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val adSessionContext =
                AdSessionContext.createHtmlAdSessionContext(omPartner, webView, null, customData)

            val adSessionConfiguration =
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.DEFINED_BY_JAVASCRIPT,
                    ImpressionType.DEFINED_BY_JAVASCRIPT,
                    Owner.JAVASCRIPT,
                    mediaEventsOwner,
                    false
                )
            // This IllegalStateException is not caught below, so it leaves the method and skips
            // registerAdView and start.
            if (!Omid.isActive()) {
                throw IllegalStateException("Method called before OM SDK activation")
            }
            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // Runs even after a caught failure; the session is started only if one exists.
        registerAdView(adView)
        adSession?.start()
    }
}
