/*
 * Runs the OM session classes as a host app would. It activates the OM library and opens an HTML
 * session on a WebView from a JSON setting, plus a native session on a plain View from a VAST ad
 * with two verifications. Media events go through the native session's tracker, and only that
 * session is finished. It then prints each session's configuration, verification resources and
 * published events, and the log lines of one tag.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView

import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastVerification
import com.draratix.android.sdk.model.vast.VastVerification.JavaScriptResource
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.Partner

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Plays the host app: activates Open Measurement (the stand-in of stubs/om), opens an HTML session
 * for a WebView and a native session for a VAST ad, sends the video's media events and prints
 * what each session published.
 */
@RunWith(RobolectricTestRunner::class)
class OmSessionExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Activation comes before any session is created.
        Omid.activate(app)
        println("OM SDK active: ${Omid.isActive()}")
        val partner = Partner.createPartner("DraraTix", "1.0.0")

        val html = HtmlOmSession(partner, """{"forVideo":true,"customData":"campaign-42"}""")
        html.createAdSession(WebView(app))

        // The second verification has no vendor key and no parameters, so both nullable fields
        // take their null case. Timing is in milliseconds, so the ad can be skipped after 5 s of
        // its 30 s.
        val vastAd = VastAd(
            arrayListOf(
                VastVerification("vendor-a", listOf(JavaScriptResource("https://verification.test/a.js")), "{\"campaign\":42}"),
                VastVerification(null, listOf(JavaScriptResource("https://verification.test/b.js")), null)
            ),
            VastAd.Timing(skipOffset = 5000, duration = 30000)
        )
        val native = NativeOmSession(partner, "/* OM SDK JS service */", vastAd, "creative-7", ThreadAssert())
        native.createAdSession(View(app))
        // Every notify method suspends, so the calls run inside runBlocking. They keep playback
        // order, with a pause and a resume between the midpoint and the third quartile.
        runBlocking {
            with(native.createMediaTracker(0.8f)) {
                notifyStart()
                notifyFirstQuartile()
                notifyMidpoint()
                notifyPause()
                notifyResume()
                notifyThirdQuartile()
                notifyClick()
                notifySkip()
                notifyComplete()
            }
        }
        // Only the native session is finished here; the HTML session is left open.
        native.getAdSession()?.finish()

        for ((name, session) in listOf("HTML" to html, "native" to native)) {
            // When a session has no ad session, the loop skips it and prints nothing for it.
            val adSession = session.getAdSession() ?: continue
            println("$name session: ${adSession.configuration.creativeType}, media events owner " +
                "${adSession.configuration.mediaEventsOwner}, custom data ${adSession.context.customReferenceData}, " +
                "started=${adSession.isStarted}, finished=${adSession.isFinished}, view=${adSession.adView?.javaClass?.simpleName}")
            adSession.context.verificationScriptResources.forEach { println("  verification: $it") }
            adSession.published.forEach { println("  published: $it") }
        }
        println("log:")
        ShadowLog.getLogsForTag("DraraTix").forEach { println("  ${it.msg}") }
    }
}
