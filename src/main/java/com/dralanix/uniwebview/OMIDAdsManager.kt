/*
 * Drives Open Measurement tracking for a native display ad whose measured view is the activity
 * window's root view, through one shared manager instance. initializeOMSDK must run first: it
 * activates the SDK, parses the JSON settings into verification script resources, and builds the
 * partner and session configuration that later calls reuse. initSession combines these with a
 * resource URL into a session context and session. startImpression then starts that session and
 * fires loaded and impression events, and stopImpression finishes it and clears the per-session
 * fields so a new cycle can begin. Failures are logged and swallowed, never thrown to callers.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.util.Log

import com.iab.omid.library.themonetizr.Omid
import com.iab.omid.library.themonetizr.adsession.AdEvents
import com.iab.omid.library.themonetizr.adsession.AdSession
import com.iab.omid.library.themonetizr.adsession.AdSessionConfiguration
import com.iab.omid.library.themonetizr.adsession.AdSessionContext
import com.iab.omid.library.themonetizr.adsession.CreativeType
import com.iab.omid.library.themonetizr.adsession.ImpressionType
import com.iab.omid.library.themonetizr.adsession.Owner
import com.iab.omid.library.themonetizr.adsession.Partner
import com.iab.omid.library.themonetizr.adsession.VerificationScriptResource

import org.json.JSONException
import org.json.JSONObject

import java.net.MalformedURLException
import java.net.URL

class OMIDAdsManager {

    /**
     * Parses the top-level settings; its constructor throws JSONException for invalid JSON,
     * missing string keys become empty strings, and adVerifications stays null when the array is
     * absent.
     */
    class JsonSettings(json: String) : JSONObject(json) {
        val vendorName: String = optString("vendorName")
        val sdkVersion: String = optString("sdkVersion")
        /**
         * Each element is re-parsed from its string form. A non-object element becomes null, whose
         * string "null" makes the AdVerifications constructor throw JSONException.
         */
        val adVerifications: List<AdVerifications>? = optJSONArray("adVerifications")?.let {
            (0 until it.length()).map { index ->
                it.optJSONObject(index)
            }.map {
                AdVerifications(it.toString())
            }
        }
    }

    class AdVerifications(json: String) : JSONObject(json) {
        val vendorField: String = optString("vendorField")
        val verificationParameters: String = optString("verificationParameters")
        /**
         * Read from the key javaScriptResource; null when that key is absent or not an array.
         */
        val javaScriptResources: List<JavaScriptResource>? = optJSONArray("javaScriptResource")?.let {
            (0 until it.length()).map { index ->
                it.optJSONObject(index)
            }.map {
                JavaScriptResource(it.toString())
            }
        }
    }

    class JavaScriptResource(json: String) : JSONObject(json) {
        /**
         * URL construction throws MalformedURLException for a missing or malformed "value"; the
         * settings loader catches it with invalid JSON.
         */
        val value: URL = URL(optString("value"))
    }

    /**
     * Set once, in the first initializeOMSDK call that activates the SDK; it stays null if partner
     * creation fails.
     */
    var partner: Partner? = null
        private set
    /**
     * Stays null until a settings string parses successfully.
     */
    private var jsonSettings: JsonSettings? = null

    /**
     * Replaced on every initializeOMSDK call; initSession registers its window's root view as the
     * ad view.
     */
    private var activity: Activity? = null

    /**
     * Per-session state, non-null between initSession/startImpression and stopImpression; the
     * checks in those methods use it to spot an unfinished session.
     */
    private var adEvents: AdEvents? = null
    private var adSessionConfiguration: AdSessionConfiguration? = null
    private var adSessionContext: AdSessionContext? = null
    private var adSession: AdSession? = null

    /**
     * Rebuilt from the settings on each load of a non-empty settings string.
     */
    private var verificationScriptResources = ArrayList<VerificationScriptResource>()
    private var omidServiceContent = ""

    companion object {
        private val sharedInstance = OMIDAdsManager()
        val instance get() = sharedInstance
    }

    private fun log(s: String) {
        Log.d("OMIDAdsManager", s)
    }

    /**
     * Each step catches IllegalArgumentException, logs it and leaves its field unchanged, and the
     * next step still runs with whatever the earlier fields hold.
     */
    internal fun initSession(resourceUrl: String) {
        log("initSession: ${resourceUrl}")
        if (!Omid.isActive()) {
            log("initSession failed: Omid SDK is not yet active.")
            return
        }
        // Logs and finishes the previous session, whose context, session and events are
        // overwritten below.
        if (adSessionContext != null
                || adSession != null
                || adEvents != null
        ) {
            log(
                "initSession failed: Previous session isn't stopped ${adSessionContext}"
                        + " ${adSession}"
                        + " ${adEvents}."
            )
            // The old fields are not cleared here; the assignments below overwrite them.
            adSession?.finish()
        }

        run {
            try {
                adSessionContext =
                    AdSessionContext.createNativeAdSessionContext(
                        partner,
                        omidServiceContent,
                        verificationScriptResources,
                        resourceUrl,
                        ""
                    )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                log("Create native adsession context failed")
            }
        }

        run {
            log("Create session")
            try {
                // Uses the configuration built in initializeOMSDK, so it depends on that method
                // having run.
                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
            } catch (e: IllegalArgumentException) {
                log("Create session failed")
                e.printStackTrace()
            }
        }

        run {
            log("Create session view")
            try {
                // The whole window's root view is registered, not a single ad view; with no
                // activity set this is null.
                val rootView = activity?.window?.decorView?.rootView
                log("Ad view $rootView")
                adSession?.registerAdView(rootView)
            } catch (e: IllegalArgumentException) {
                log("Create session view failed")
                e.printStackTrace()
            }
        }
    }


    /**
     * Takes effect only on the call that activates the SDK; each of its four steps logs its own
     * failure and the rest still run.
     */
    internal fun initializeOMSDK(activity: Activity, jsonSettings: String, omidJSServiceContent: String) {
        log("initializeOMSDK: ${jsonSettings} \n ${omidJSServiceContent}")
        // Every call takes the activity; a call while the SDK is already active returns then, so
        // later calls never reload settings, partner or configuration.
        this.activity = activity
        if (Omid.isActive()) {
            return
        }
        omidServiceContent = omidJSServiceContent
        Omid.activate(activity.applicationContext)

        if (!Omid.isActive()) {
            log("initializeOMSDK failed: Omid SDK failed to activate")
            return
        }

        // Tells the SDK the app was just active.
        Omid.updateLastActivity()

        run {
            var error: String? = null
            // An empty string leaves jsonSettings and the verification list as they were.
            if (jsonSettings.isEmpty()) {
                error = "_loadSettings failed: Settings string is empty!"
            } else {
                log("Loading settings: $jsonSettings")
                this.jsonSettings = try {
                    JsonSettings(jsonSettings)
                } catch (e: JSONException) {
                    error = "_loadSettings failed: ${e.message}"
                    null
                } catch (e: MalformedURLException) {
                    error = "_loadSettings failed: ${e.message}"
                    null
                }
                // Reset before the loop, so a settings string that fails to parse leaves no
                // verification resources.
                verificationScriptResources = ArrayList<VerificationScriptResource>()
                // An empty resource list stops loading the remaining verifications.
                for (adVerifications in this.jsonSettings?.adVerifications ?: emptyList()) {
                    if (adVerifications.javaScriptResources?.isEmpty() == true) {
                        error = "JavaScriptResource resources is empty"
                        break
                    }
                    try {
                        // Only the first resource of each verification is used.
                        val javaScriptResource =
                            adVerifications.javaScriptResources?.get(0)?.value
                        log("VerificationScriptResource: ${adVerifications.vendorField} ${javaScriptResource} ${adVerifications.verificationParameters}")
                        val verificationScriptResource =
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                adVerifications.vendorField,
                                javaScriptResource,
                                adVerifications.verificationParameters
                            )
                        verificationScriptResources.add(verificationScriptResource)

                    } catch (e: IllegalArgumentException) {
                        log("Failed to create verification script resource")
                        e.printStackTrace()
                    }
                }
            }
            // Only the last error is logged, and loading goes on to partner and configuration
            // creation either way.
            error?.let {
                log(it)
            }
        }

        run {
            // The try expression's value is the message logged below: a success text, or the
            // failure text from the catch.
            val statusMessage = try {
                partner =
                    Partner.createPartner(
                        this.jsonSettings?.vendorName,
                        this.jsonSettings?.sdkVersion
                    )
                "Partner created: ${partner} ${this.jsonSettings?.vendorName}" +
                        " ${this.jsonSettings?.sdkVersion}"
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                "Create partner failed"
            }
            log(statusMessage)
        }

        run {
            log("Create session config")
            try {
                // The arguments select a native display creative, an impression counted at
                // begin-to-render, a native impression owner, no media-events owner, and false for
                // isolating verification scripts.
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.NATIVE_DISPLAY,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NONE,
                    false
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                log("Create session config failed")
            }
        }
    }


    /**
     * Needs a session from initSession. An existing adEvents only produces a warning, and the
     * method goes on to start the session again.
     */
    internal fun startImpression(resourceUrl: String) {
        log("startImpression: $resourceUrl")
        if (!Omid.isActive()) {
            log("startImpression failed: Omid SDK is not yet active.")
            return
        }
        if (adEvents != null) {
            log("startImpression failed: Previous impression isn't stopped ${adSessionContext}" +
                    " ${adSession}" +
                    " ${adEvents}."
            )
        }

        run {
            log("Start ad session")
            // Does nothing when initSession produced no session.
            adSession?.start()
        }

        run {
            log("Impression event")
            try {
                // Both exception types are caught, so impressionOccurred below is still attempted
                // with whatever adEvents holds.
                adEvents = AdEvents.createAdEvents(adSession)
                adEvents?.loaded()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            try {
                adEvents?.impressionOccurred()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    internal fun stopImpression(resourceUrl: String) {
        log("stopImpression: $resourceUrl")
        if (!Omid.isActive()) {
            log("stopImpression failed: Omid SDK is not yet active.")
            return
        }
        // A partly empty state is only logged; whatever session exists is still finished and all
        // three fields are cleared.
        if (adSessionContext == null || adSession == null || adEvents == null) {
            log("stopImpression failed: Nothing to stop $adSessionContext $adSession " +
                    "$adEvents."
            )
        }
        run {
            log("adSession.finish: ${adSession}")
            adSession?.finish()
            // Clearing these lets the next initSession and startImpression pass their
            // unfinished-session checks without warnings.
            adSessionContext = null
            adSession = null
            adEvents = null
        }
    }

}
