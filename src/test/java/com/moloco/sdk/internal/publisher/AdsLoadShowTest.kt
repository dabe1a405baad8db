/*
 * Runs banner, MREC, interstitial, rewarded and native ads built by AdFactoryImpl through load and
 * show against a StandInAdServer that records each request path. Each bid from bidJson points its
 * billing and SDK event URLs at that server under the ad's name, and carries a player ext with
 * close and mute settings. A RecordingListener keeps every callback as a string. The tests check
 * callback order, the links opened as started activities and the tracking paths the server got,
 * waiting by polling, idling the main looper and advancing the Compose clock.
 */
package com.moloco.sdk.internal.publisher

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.Init.SDKInitResponse.AdUnit.InventoryType
import com.moloco.sdk.Init.SDKInitResponse.AdUnit.Native
import com.moloco.sdk.NoAppLifecycleTracker
import com.moloco.sdk.NoCustomUserEvents
import com.moloco.sdk.RecordingListener
import com.moloco.sdk.adUnit
import com.moloco.sdk.bidJson
import com.moloco.sdk.idleMain
import com.moloco.sdk.internal.AdFactoryImpl
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.waitUntil
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ads.StandInAdServer
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AdsLoadShowTest {
    /**
     * The empty rule launches no activity of its own; it gives Compose test access to what the ads
     * put in the Robolectric activity below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val adUnits = listOf(
        adUnit("banner", InventoryType.BANNER),
        adUnit("interstitial", InventoryType.INTERSTITIAL),
        adUnit("rewarded", InventoryType.REWARD_VIDEO),
        adUnit("native", InventoryType.NATIVE, Native.Type.IMAGE),
        adUnit("native_video", InventoryType.NATIVE, Native.Type.VIDEO),
    )
    private val server = StandInAdServer(adUnits, SDKInitResponse.Region.US, true).start()
    /**
     * The response turns on banner visibility checks. The banner test expects isViewShown to
     * follow whether the banner is in the activity's content.
     */
    private val factory = AdFactoryImpl(SDKInitResponse.newBuilder().addAllAdUnits(adUnits).setVerifyBannerVisible(true).build(), NoCustomUserEvents)
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val listener = RecordingListener()
    /**
     * The markup has a single link, so a tap on the WebView is expected to open that landing link.
     */
    private val html = "<html><body><a href=\"https://advertiser.test/landing\">Play</a></body></html>"

    @After
    fun stop() = server.stop()

    /**
     * The billing URL keeps the ${AUCTION_PRICE} macro for the SDK to fill, so a 1.25 bid is
     * expected as /burl/banner?p=1.25. SDK events arrive under /sdk/<name>/<event>, and
     * closeDelaySeconds sets the player's close delay (0 by default).
     */
    private fun bid(name: String, adm: String, price: Float, closeDelaySeconds: Int = 0) = bidJson(
        adm, price, server.url("/burl/$name?p=\${AUCTION_PRICE}"), server.url("/sdk/$name"),
        """{"close": {"delaySeconds": $closeDelaySeconds, "padding": 4, "controlSize": 30, "horizontalAlignment": "End",
           "verticalAlignment": "Top", "foregroundColor": "#FFFFFF"},
           "mute": {"mute": true, "padding": 4, "horizontalAlignment": "Start", "verticalAlignment": "Top", "foregroundColor": "#FFFFFF"}}""",
    )

    /**
     * The SDK event and billing URLs of [name] the server got, once there are [count] of them.
     */
    private fun tracked(name: String, count: Int): Set<String> {
        // Returns a set, so repeated events collapse: the banner test waits for 7 hits but expects
        // 5 distinct paths.
        fun hits() = server.hits.filter { it.startsWith("/sdk/$name/") || it.startsWith("/burl/$name") }
        waitUntil { hits().size >= count }
        return hits().toSet()
    }

    private fun openedLinks(): List<String> {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Each call consumes the most recently started intent until none is left. Reversing gives
        // start order, and a later call sees only newer links; every intent must carry a data URI.
        return generateSequence { application.nextStartedActivity }.map { it.dataString!! }.toList().reversed()
    }

    private fun tapWebView(root: View) {
        // Walks the view tree depth first and taps the first WebView found.
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        val webView = all(root).filterIsInstance<WebView>().first()
        // A down then an up at (1, 1) make one tap; idling the main looper lets the click handling
        // run before the caller asserts.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        idleMain()
    }

    @Test
    fun `banner loads, shows on screen, reports its click and hides when destroyed, each with its URL, and bills its bid once`() {
        val banner = factory.createBanner(activity, NoAppLifecycleTracker, "banner")!!
        banner.adShowListener = listener
        banner.load(bid("banner", html, 1.25f), listener)
        waitUntil { banner.isLoaded }
        // Loaded but not yet attached, so not counted as shown.
        assertFalse(banner.isViewShown.value)

        // Attach, tap, detach by replacing the content, attach again, then destroy while shown.
        // This gives two show-and-hide pairs with one click between them.
        activity.setContentView(banner)
        waitUntil { banner.isViewShown.value }
        tapWebView(banner)
        activity.setContentView(View(activity))
        waitUntil { !banner.isViewShown.value }
        activity.setContentView(banner)
        waitUntil { banner.isViewShown.value }
        banner.destroy()

        assertFalse(banner.isViewShown.value)
        assertFalse(banner.isLoaded)
        // destroy while on screen sends the second onAdHidden and leaves the banner unloaded.
        assertEquals(listOf("onAdLoadSuccess(banner)", "onAdShowSuccess(banner)", "onAdClicked(banner)", "onAdHidden(banner)",
            "onAdShowSuccess(banner)", "onAdHidden(banner)"), listener.calls)
        assertEquals(listOf("https://advertiser.test/landing"), openedLinks())
        // Seven hits make five distinct paths: show and hide were each sent twice, while the bid
        // was billed once, at its price.
        assertEquals(
            setOf("/sdk/banner/onAdLoadSuccess?network=Moloco", "/sdk/banner/onAdShowSuccess?network=Moloco", "/burl/banner?p=1.25",
                "/sdk/banner/onAdClicked?network=Moloco", "/sdk/banner/onAdHidden?network=Moloco"),
            tracked("banner", 7),
        )
        // Leaves time for a late second billing request before counting; the test expects two
        // shows to bill once.
        Thread.sleep(300)
        assertEquals(1, server.hits.count { it.startsWith("/burl/banner") })
    }

    @Test
    fun `a malformed bid, a response without bids and markup the renderer can't load fail the load`() {
        // An MREC built from the BANNER unit; the three loads run without waiting for each other.
        val banner = factory.createMREC(activity, NoAppLifecycleTracker, "banner")!!
        banner.load("{\"seatbid\": [{\"bid\": [", listener)
        banner.load("{\"seatbid\": []}", listener)
        banner.load(bid("blank", " ", 1f), listener)
        waitUntil { listener.calls.size == 3 }

        // Truncated JSON and an empty seatbid both give 1002, and markup the renderer can't load
        // gives 1000. Only the third had a bid, so only it reports its failure to its SDK event
        // URL.
        assertEquals(listOf("onAdLoadFailed(1002)", "onAdLoadFailed(1002)", "onAdLoadFailed(1000)"), listener.calls)
        assertEquals(setOf("/sdk/blank/onAdLoadFailed?network=Moloco&error_code=1000"), tracked("blank", 1))
        assertFalse(banner.isLoaded)
    }

    @Test
    fun `interstitial shows over the activity, reports its click and hides when closed`() {
        val interstitial = factory.createInterstitial(activity, NoAppLifecycleTracker, "interstitial")!!
        // Showing before any load fails with 2001 and is reported first.
        interstitial.show(listener)
        interstitial.load(bid("interstitial", html, 2.5f, closeDelaySeconds = 1), listener)
        waitUntil { interstitial.isLoaded }
        interstitial.show(listener)
        idleMain()
        // The ad's WebView sits in the window's decor view, over the activity's content.
        tapWebView(activity.window.decorView)
        // Moves the Compose clock past the 1 s close delay before pressing Close.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithContentDescription("Close").performClick()
        idleMain()

        assertEquals(
            listOf("onAdShowFailed(2001)", "onAdLoadSuccess(interstitial)", "onAdShowSuccess(interstitial)", "onAdClicked(interstitial)", "onAdHidden(interstitial)"),
            listener.calls,
        )
        // Uses containsAll, so other events may also have been tracked.
        assertTrue(tracked("interstitial", 5).containsAll(listOf("/burl/interstitial?p=2.5", "/sdk/interstitial/onAdClicked?network=Moloco")))
    }

    @Test
    fun `rewarded VAST ad rewards the user when its video completes`() {
        val rewarded = factory.createRewardedInterstitial(activity, NoAppLifecycleTracker, "rewarded")!!
        rewarded.load(bid("rewarded", vast(), 3f), listener)
        waitUntil { rewarded.isLoaded }
        rewarded.show(listener)
        // Six seconds on both the Compose clock and the main looper take playback past the 5 s
        // VAST duration, which leads to completion and the reward.
        compose.mainClock.advanceTimeBy(6_000)
        idleMain(6_000)

        assertEquals(
            listOf("onAdLoadSuccess(rewarded)", "onAdShowSuccess(rewarded)", "onRewardedVideoStarted(rewarded)",
                "onRewardedVideoCompleted(rewarded)", "onUserRewarded(rewarded)"),
            listener.calls,
        )
        // After completion, one Close control is present.
        assertEquals(1, compose.onAllNodesWithContentDescription("Close", useUnmergedTree = true).fetchSemanticsNodes().size)
        // The 3f price is written as 3.0 in the billing URL.
        assertTrue(tracked("rewarded", 3).contains("/burl/rewarded?p=3.0"))
    }

    @Test
    fun `a skipped rewarded video gives no reward`() {
        // Holds the completion callback that RewardedInterstitialAdImpl registers during show, so
        // the test can report a skip or a completion itself.
        var completion: ((Boolean) -> Unit)? = null
        // Has no events or billing data and its show does nothing, so only the completion callback
        // can reach the listener.
        val fullscreenAd = object : FullscreenAd<RewardedInterstitialAdShowListener> {
            override val sdkEvents = null
            override val bUrlData = null
            override val creativeType = CreativeType.VAST
            override val isLoaded = true

            override fun load(bidResponseJson: String, adLoadListener: AdLoad.Listener?) {}
            override fun show(listener: RewardedInterstitialAdShowListener) {}
            override fun destroy() {}
            override fun setVastCompletionStatusListener(listener: (Boolean) -> Unit) {
                completion = listener
            }
        }
        RewardedInterstitialAdImpl(fullscreenAd, NoAppLifecycleTracker, NoCustomUserEvents, "rewarded").show(listener)

        // false, a video that didn't complete, gives no callbacks; true gives completion, then the
        // reward.
        completion!!(false)
        assertEquals(emptyList<String>(), listener.calls)
        completion!!(true)
        assertEquals(listOf("onRewardedVideoCompleted(rewarded)", "onUserRewarded(rewarded)"), listener.calls)
    }

    @Test
    fun `native ad for mediation gives its assets, tracks its impression once and opens the clicked asset's link`() {
        val native = factory.createNativeAdForMediation(activity, NoAppLifecycleTracker, Muted, "native")!!
        val interactions = mutableListOf<String>()
        native.interactionListener = object : NativeAdForMediation.InteractionListener {
            override fun onGeneralClickHandled() { interactions += "click" }
            override fun onImpressionHandled() { interactions += "impression" }
        }
        native.load(bid("native", nativeAdm(server.url("/asset/icon.png")), 0.5f), listener)
        waitUntil { native.isLoaded }

        // Assets map by id from nativeAdm: title 4, description 6, sponsor 5, call to action 8,
        // and the rating data "4.5" read as a float.
        assertEquals(listOf("Castle", "Build a castle", "Stand-in Games", "Install", 4.5f),
            listOf(native.title, native.description, native.sponsorText, native.callToActionText, native.rating))
        // Both images were downloaded from the server to local files that have content.
        assertTrue(File(URI(native.iconUri!!)).length() > 0)
        assertTrue(File(URI(native.mainImageUri!!)).length() > 0)
        assertNull(native.video)

        // Two impressions reach the interaction listener twice but hit the impression tracker
        // once.
        native.handleImpression()
        native.handleImpression()
        // The icon has its own link and click tracker. The main image has neither, so it and the
        // general click use the ad-level link and tracker, giving two ad-level click hits and one
        // icon-click hit.
        native.handleIconClick()
        native.handleMainImageClick()
        native.handleGeneralAdClick()

        assertEquals(listOf("impression", "impression", "click", "click", "click"), interactions)
        assertEquals(listOf("https://advertiser.test/icon", "https://advertiser.test/native", "https://advertiser.test/native"), openedLinks())
        assertEquals(2, server.awaitHits("/native/click", 2).size)
        assertEquals(1, server.awaitHits("/native/icon-click").size)
        Thread.sleep(300)
        // The impression URL's price macro is filled with the 0.5 bid; the sleep leaves time for a
        // duplicate to show up.
        assertEquals(listOf("/native/imp?p=0.5"), server.hits.filter { it.startsWith("/native/imp") })
        native.destroy()
        assertNull(native.title)
    }

    @Test
    fun `a native video asset gives a player view, and a required asset that can't be had fails the load`() {
        val video = factory.createNativeAdForMediation(activity, NoAppLifecycleTracker, Muted, "native_video")!!
        // The VAST video asset takes the main image's place and gives a player view.
        video.load(bid("native_video", nativeAdm(server.url("/asset/icon.png"), videoVast = vast()), 1f), listener)
        waitUntil { video.isLoaded }
        assertNotNull(video.video)
        video.destroy()
        assertFalse(video.isLoaded)

        val broken = factory.createNativeAdForMediation(activity, NoAppLifecycleTracker, Muted, "native")!!
        // The icon URL can't be reached, so the required icon asset fails and the load reports
        // 1000.
        broken.load(bid("native_broken", nativeAdm("http://127.0.0.1:1/icon.png"), 1f), listener)
        // Two calls in all: the video ad's success and this failure.
        waitUntil { listener.calls.size == 2 }
        assertEquals(listOf("onAdLoadSuccess(native_video)", "onAdLoadFailed(1000)"), listener.calls)
    }

    /**
     * One 5 s progressive MP4 from the server, with an impression URL there too.
     */
    private fun vast() = """<VAST version="3.0"><Ad id="1"><InLine><AdSystem>test</AdSystem><AdTitle>Coins</AdTitle>
        <Impression>${server.url("/vast/impression")}</Impression><Creatives><Creative><Linear><Duration>00:00:05</Duration>
        <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360">${server.url("/media/v.mp4")}</MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>"""

    /**
     * Builds native ORTB markup with a required icon (id 0) that has its own link and click
     * tracker. It adds a required main image (id 1) or video VAST (id 3) and a required title (id
     * 4). Optional data and title use ids 5 to 8, and ad-level link, click tracker and impression
     * tracker come with the price macro.
     */
    private fun nativeAdm(iconUrl: String, videoVast: String? = null): String = buildJsonObject {
        putJsonObject("native") {
            putJsonArray("assets") {
                addJsonObject {
                    put("id", 0); put("required", 1); putJsonObject("img") { put("url", iconUrl) }
                    putJsonObject("link") { put("url", "https://advertiser.test/icon"); putJsonArray("clicktrackers") { add(server.url("/native/icon-click")) } }
                }
                if (videoVast == null) {
                    addJsonObject { put("id", 1); put("required", 1); putJsonObject("img") { put("url", server.url("/asset/main.png")) } }
                } else {
                    addJsonObject { put("id", 3); put("required", 1); putJsonObject("video") { put("vasttag", videoVast) } }
                }
                addJsonObject { put("id", 4); put("required", 1); putJsonObject("title") { put("text", "Castle") } }
                addJsonObject { put("id", 5); putJsonObject("data") { put("value", "Stand-in Games") } }
                addJsonObject { put("id", 6); putJsonObject("title") { put("text", "Build a castle") } }
                addJsonObject { put("id", 7); putJsonObject("data") { put("value", "4.5") } }
                addJsonObject { put("id", 8); putJsonObject("data") { put("value", "Install") } }
            }
            putJsonObject("link") { put("url", "https://advertiser.test/native"); putJsonArray("clicktrackers") { add(server.url("/native/click")) } }
            putJsonArray("imptrackers") { add(server.url("/native/imp?p=\${AUCTION_PRICE}")) }
        }
    }.toString()

    private object Muted : AudioService {
        override fun isMediaVolumeOnMute() = true
    }
}
