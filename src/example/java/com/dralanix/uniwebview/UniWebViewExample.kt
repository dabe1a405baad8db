/*
 * Runs the plug-in's package under Robolectric as its host would. It stores an authentication
 * session in the shared manager under a name, looks it up and removes it. It then measures one ad
 * URL through the bridge and prints every session the OM library holds.
 */
package com.dralanix.uniwebview

import androidx.activity.ComponentActivity

import com.iab.omid.library.themonetizr.Omid

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Plays the plug-in's host (a game engine): keeps an auth session in the registry, then measures
 * an ad through the public OMIDAdsBridge, against the Open Measurement stand-in of stubs/om.
 */
@RunWith(RobolectricTestRunner::class)
class UniWebViewExample {
    @Test
    fun run() {
        // initializeOMSDK takes an Activity, so one is built and taken through setup before any
        // bridge call.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        val auth = AuthenticationSessionManager.instance
        val session = UniWebViewAuthenticationSession()
        auth.set(session, "login")
        // The === check prints true only when the lookup returns the very object that was stored.
        println("auth session kept under 'login': ${auth.getUniWebViewAuthenticationSession("login") === session}")
        auth.remove("login")
        println("after remove: ${auth.getUniWebViewAuthenticationSession("login")}")

        val settings = """{"vendorName":"Dralanix","sdkVersion":"2.1.0","adVerifications":[{"vendorField":"vendor-a",""" +
            """"verificationParameters":"{\"campaign\":42}","javaScriptResource":[{"value":"https://verification.test/a.js"}]}]}"""
        val adUrl = "https://ads.test/ad.html"
        // The calls keep this order: initialize, open a session, start the impression, then stop
        // it; the same URL keys all three session calls.
        OMIDAdsBridge.initializeOMSDK(activity, settings, "/* OM SDK JS service */")
        OMIDAdsBridge.initSession(adUrl)
        OMIDAdsBridge.startImpression(adUrl)
        OMIDAdsBridge.stopImpression(adUrl)

        for (adSession in Omid.sessions) {
            println("session: ${adSession.configuration.creativeType} for ${adSession.context.contentUrl}, " +
                "${adSession.context.partner}, OM JS '${adSession.context.omidJsScriptContent}', " +
                "started=${adSession.isStarted}, finished=${adSession.isFinished}")
            adSession.context.verificationScriptResources.forEach { println("  verification: $it") }
            adSession.published.forEach { println("  published: $it") }
        }
        println("log:")
        ShadowLog.getLogs().filter { it.tag == "OMIDAdsManager" || it.tag == "UniWebView" }.forEach { println("  ${it.tag}: ${it.msg}") }
    }
}
