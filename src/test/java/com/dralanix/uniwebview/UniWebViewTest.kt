/*
 * Robolectric tests for the auth session registry and for OMIDAdsBridge. The bridge is checked
 * through Omid's recorded sessions and the messages logged under the OMIDAdsManager tag. Each test
 * begins from Omid.reset(), so the bridge starts out inactive. initializeOMSDK must run before
 * initSession and startImpression, which find their session by URL; stopImpression finishes that
 * session.
 */
package com.dralanix.uniwebview

import androidx.activity.ComponentActivity

import com.iab.omid.library.themonetizr.Omid
import com.iab.omid.library.themonetizr.adsession.CreativeType

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UniWebViewTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val url = "https://ads.test/ad.html"

    /**
     * Builds settings with one ad verification whose javaScriptResource is the raw JSON given, so
     * tests can pass a resource list, an empty list or a bad URL.
     */
    private fun settings(resources: String) =
        """{"vendorName":"Dralanix","sdkVersion":"2.1.0","adVerifications":[{"vendorField":"vendor-a",""" +
            """"verificationParameters":"p=1","javaScriptResource":$resources}]}"""

    private val validSettings = settings("""[{"value":"https://verification.test/a.js"}]""")

    /**
     * Messages logged under the OMIDAdsManager tag, where the bridge writes its failures and its
     * partner line.
     */
    private fun logs() = ShadowLog.getLogsForTag("OMIDAdsManager").map { it.msg }

    /**
     * Clears activation and recorded sessions, so a test never sees state left over from the one
     * before.
     */
    @Before
    fun deactivate() {
        Omid.reset()
    }

    @Test
    fun authSessionsAreKeptByName() {
        val manager = AuthenticationSessionManager.instance
        val second = UniWebViewAuthenticationSession()
        manager.set(UniWebViewAuthenticationSession(), "login")
        // Setting a second session under the same name replaces the first, so the lookup returns
        // the second.
        manager.set(second, "login")
        assertSame(second, manager.getUniWebViewAuthenticationSession("login"))
        manager.remove("login")
        assertNull(manager.getUniWebViewAuthenticationSession("login"))
        // Removal is also logged under the UniWebView tag with the session name.
        assertTrue(ShadowLog.getLogsForTag("UniWebView").any { it.msg == "Removing auth session from manager: login" })
    }

    @Test
    fun impressionRunsThroughTheBridge() {
        OMIDAdsBridge.initializeOMSDK(activity, validSettings, "omid-js")
        OMIDAdsBridge.initSession(url)
        OMIDAdsBridge.startImpression(url)

        // single() also checks that initSession plus startImpression created exactly one session.
        val session = Omid.sessions.single()
        assertEquals(CreativeType.NATIVE_DISPLAY, session.configuration.creativeType)
        assertEquals("omid-js", session.context.omidJsScriptContent)
        assertEquals(url, session.context.contentUrl)
        // The partner's name and version come from vendorName and sdkVersion in the settings.
        assertEquals("Dralanix 2.1.0", session.context.partner.let { "${it.name} ${it.version}" })
        assertTrue(logs().contains("Partner created: ${session.context.partner} Dralanix 2.1.0"))
        assertEquals(
            listOf(Triple("vendor-a", "https://verification.test/a.js", "p=1")),
            session.context.verificationScriptResources.map { Triple(it.vendorKey, it.resourceUrl.toString(), it.verificationParameters) }
        )
        // The registered ad view is the activity's root decor view.
        assertSame(activity.window.decorView.rootView, session.adView)
        // startImpression results in sessionStart, loaded and impression being published, in that
        // order.
        assertEquals(listOf("sessionStart", "loaded", "impression"), session.published.map { it.type })

        OMIDAdsBridge.stopImpression(url)
        assertTrue(session.isFinished)
        ShadowLog.clear()
        OMIDAdsBridge.initSession(url)
        OMIDAdsBridge.startImpression(url)
        // Once stopImpression finishes the session, the same URL can open and start a new one
        // without an "isn't stopped" complaint.
        assertTrue(Omid.sessions[1].isStarted)
        assertFalse(logs().any { it.contains("isn't stopped") })
    }

    @Test
    fun stepsBeforeActivationAreRefusedAndActivationHappensOnce() {
        OMIDAdsBridge.initSession(url)
        OMIDAdsBridge.startImpression(url)
        OMIDAdsBridge.stopImpression(url)
        // Each of the three calls made before activation logs its own failure, and none of them
        // creates a session.
        assertEquals(3, logs().count { it.endsWith("failed: Omid SDK is not yet active.") })
        assertTrue(Omid.sessions.isEmpty())

        OMIDAdsBridge.initializeOMSDK(activity, validSettings, "omid-js")
        // This second initializeOMSDK has no effect: the session still carries the first call's JS
        // and its single verification resource.
        OMIDAdsBridge.initializeOMSDK(activity, settings("[]"), "other-js")
        OMIDAdsBridge.initSession(url)
        assertEquals("omid-js", Omid.sessions.single().context.omidJsScriptContent)
        assertEquals(1, Omid.sessions.single().context.verificationScriptResources.size)
    }

    @Test
    fun emptyOrBrokenSettingsAndEmptyResourceListsAreLogged() {
        // An empty settings string fails loading with its own message.
        OMIDAdsBridge.initializeOMSDK(activity, "", "omid-js")
        assertTrue(logs().contains("_loadSettings failed: Settings string is empty!"))

        Omid.reset()
        OMIDAdsBridge.initializeOMSDK(activity, settings("[]"), "omid-js")
        // An empty resource list is logged but does not block activation, and the session then has
        // no verification resources.
        assertTrue(logs().contains("JavaScriptResource resources is empty"))
        OMIDAdsBridge.initSession(url)
        assertTrue(Omid.sessions.single().context.verificationScriptResources.isEmpty())

        // A resource that is not a URL and text that is not JSON both fail loading and also fail
        // partner creation.
        listOf(settings("""[{"value":"not a url"}]"""), "{not json").forEach {
            Omid.reset()
            ShadowLog.clear()
            OMIDAdsBridge.initializeOMSDK(activity, it, "omid-js")
            assertTrue(logs().any { msg -> msg.startsWith("_loadSettings failed: ") })
            assertTrue(logs().contains("Create partner failed"))
        }
    }
}
