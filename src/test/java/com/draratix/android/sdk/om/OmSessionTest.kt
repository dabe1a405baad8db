/*
 * Robolectric tests for HtmlOmSession and NativeOmSession. Each test activates Omid afresh, builds
 * a session and calls createAdSession with a view. It then checks the configuration, context, ad
 * view and published events recorded on the resulting ad session. Errors are read from messages
 * under the DraraTix tag. Tracking failures are logged and not thrown, while creating a session
 * before activation throws IllegalStateException.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView

import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastVerification
import com.draratix.android.sdk.model.vast.VastVerification.JavaScriptResource
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OmSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val partner = Partner.createPartner("DraraTix", "1.0.0")
    /**
     * Two verifications: one with a vendor key and parameters, and one with both null, to show
     * that nulls pass through unchanged.
     */
    private val withParameters =
        VastVerification("vendor-a", listOf(JavaScriptResource("https://verification.test/a.js")), "{\"id\":1}")
    private val withoutParameters =
        VastVerification(null, listOf(JavaScriptResource("https://verification.test/b.js")), null)

    /**
     * The VastAd timing is the skip offset and a 30000 duration, both in milliseconds. Tests vary
     * the OM JS, the offset and the verifications.
     */
    private fun nativeSession(omJs: String = "omid-js", skipOffset: Long = 5500, vararg verifications: VastVerification) =
        NativeOmSession(partner, omJs, VastAd(arrayListOf(*verifications), VastAd.Timing(skipOffset, 30000)), "creative-1", ThreadAssert())

    private fun errors() = ShadowLog.getLogsForTag("DraraTix").map { it.msg }

    /**
     * Omid is reset and activated before every test; tests that need an inactive SDK reset it
     * again.
     */
    @Before
    fun activate() {
        Omid.reset()
        Omid.activate(app)
    }

    @Test
    fun htmlSessionIsCreatedForTheWebViewAndStarted() {
        val webView = WebView(app)
        // forVideo selects media event ownership, and customData becomes the custom reference
        // data.
        val session = HtmlOmSession(partner, """{"forVideo":true,"customData":"ref-1"}""")
        session.createAdSession(webView)

        val adSession = session.getAdSession()!!
        assertEquals(CreativeType.DEFINED_BY_JAVASCRIPT, adSession.configuration.creativeType)
        // With forVideo true JavaScript owns media events; with forVideo false the owner is NONE.
        assertEquals(Owner.JAVASCRIPT, adSession.configuration.mediaEventsOwner)
        assertSame(webView, adSession.context.webView)
        assertEquals("ref-1", adSession.context.customReferenceData)
        assertSame(webView, adSession.adView)
        // createAdSession also starts the session, so there is no separate start call.
        assertTrue(adSession.isStarted)
        // clearAdSession drops the held session, so getAdSession returns null afterwards.
        session.clearAdSession()
        assertNull(session.getAdSession())
    }

    @Test
    fun htmlSessionRules() {
        val display = HtmlOmSession(partner, """{"forVideo":false}""").apply { createAdSession(WebView(app)) }
        assertEquals(Owner.NONE, display.getAdSession()!!.configuration.mediaEventsOwner)

        // 257 characters is one over the 256 limit: no session is created and the limit error is
        // logged.
        val tooLong = HtmlOmSession(partner, """{"forVideo":true,"customData":"${"x".repeat(257)}"}""")
        tooLong.createAdSession(WebView(app))
        assertNull(tooLong.getAdSession())
        assertTrue(errors().any { it.endsWith("CustomReferenceData is greater than 256 characters") })

        // Without activation, createAdSession throws instead of logging.
        Omid.reset()
        assertThrows(IllegalStateException::class.java) {
            HtmlOmSession(partner, """{"forVideo":true}""").createAdSession(WebView(app))
        }
    }

    @Test
    fun nativeSessionIsLoadedWithItsVerificationsAndSendsTheImpression() {
        val view = View(app)
        val session = nativeSession("omid-js", 5500, withParameters, withoutParameters)
        session.createAdSession(view)

        val adSession = session.getAdSession()!!
        // Native sessions are VIDEO creatives carrying the OM JS as their script content.
        assertEquals(CreativeType.VIDEO, adSession.configuration.creativeType)
        assertEquals("omid-js", adSession.context.omidJsScriptContent)
        // Verifications keep their order along with their vendor key, URL and parameters; a null
        // vendor and null parameters stay null.
        assertEquals(
            listOf(Triple("vendor-a", "https://verification.test/a.js", "{\"id\":1}"), Triple(null, "https://verification.test/b.js", null)),
            adSession.context.verificationScriptResources.map { Triple(it.vendorKey, it.resourceUrl.toString(), it.verificationParameters) }
        )
        assertSame(view, adSession.adView)
        // Creating a native session publishes sessionStart, loaded and impression, in that order.
        assertEquals(listOf("sessionStart", "loaded", "impression"), adSession.published.map { it.type })
        assertEquals(true, adSession.published[1].data["skippable"])
        // A 5500 ms offset within the 30000 ms ad marks loaded as skippable, with skipOffset given
        // as 5.5 seconds.
        assertEquals(5.5f, adSession.published[1].data["skipOffset"])
    }

    @Test
    fun badVerificationsAreSkippedAndAnOffsetPastTheEndIsNotSkippable() {
        // An empty vendor key with parameters, and a URL that cannot be parsed, are each dropped
        // with a logged error; only the plain verification remains.
        val noVendor = VastVerification("", listOf(JavaScriptResource("https://verification.test/c.js")), "p=1")
        val badUrl = VastVerification(null, listOf(JavaScriptResource("not a url")), null)
        val session = nativeSession("omid-js", 30000, noVendor, badUrl, withoutParameters)
        session.createAdSession(View(app))

        val adSession = session.getAdSession()!!
        assertEquals(listOf("https://verification.test/b.js"), adSession.context.verificationScriptResources.map { it.resourceUrl.toString() })
        assertEquals(2, errors().count { it.startsWith("Error converting vast AdVerification") })
        // An offset equal to the 30000 ms duration is not skippable.
        assertEquals(false, adSession.published[1].data["skippable"])
    }

    @Test
    fun noSessionWithoutOmJsOrBeforeActivation() {
        // Empty OM JS leaves no context and so no ad session, and the missing context is logged.
        val session = nativeSession("", 5500, withParameters)
        session.createAdSession(View(app))
        assertNull(session.getAdSession())
        assertTrue(errors().contains("OM AdSessionContext is null."))
        // Without an ad session, createMediaTracker returns a NoOpMediaTracker.
        assertTrue(session.createMediaTracker(0.5f) is NoOpMediaTracker)

        Omid.reset()
        // A native session also throws when Omid is not active.
        assertThrows(IllegalStateException::class.java) { nativeSession(verifications = arrayOf(withParameters)).createAdSession(View(app)) }
    }

    @Test
    fun mediaTrackerSendsEachEventOnTheSession() = runBlocking {
        val session = nativeSession("omid-js", 5500, withParameters)
        session.createAdSession(View(app))
        with(session.createMediaTracker(0.5f)) {
            notifyStart()
            notifyFirstQuartile()
            notifyMidpoint()
            notifyThirdQuartile()
            notifyPause()
            notifyResume()
            notifyClick()
            notifySkip()
            notifyComplete()
        }

        // drop(3) skips the three events published at creation.
        val published = session.getAdSession()!!.published.drop(3)
        assertEquals(
            listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume", "adUserInteraction", "skipped", "complete"),
            published.map { it.type }
        )
        // start carries the duration in seconds (30000 ms becomes 30f) and the volume passed to
        // createMediaTracker.
        assertEquals(mapOf("duration" to 30f, "mediaPlayerVolume" to 0.5f), published[0].data)
    }

    @Test
    fun trackingErrorsAreLoggedNotThrown() = runBlocking {
        val session = nativeSession("omid-js", 5500, withParameters)
        session.createAdSession(View(app))
        // 2f is refused as a media volume, while 0.5f is accepted in the test above.
        val tracker = session.createMediaTracker(2f)
        tracker.notifyStart()
        // Finishing the session makes later notifications fail with "AdSession is finished".
        session.getAdSession()!!.finish()
        tracker.notifyClick()
        tracker.notifyComplete()

        // Only sessionFinish is added; the failed notifications publish nothing.
        assertEquals(listOf("sessionStart", "loaded", "impression", "sessionFinish"), session.getAdSession()!!.published.map { it.type })
        assertTrue(errors().contains("Error notifying video start with error msg - Invalid Media volume"))
        assertTrue(errors().contains("Error notifying video adUserInteraction with error msg - AdSession is finished"))
        assertTrue(errors().contains("Error notifying video complete with error msg - AdSession is finished"))
    }
}
