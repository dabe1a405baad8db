/*
 * Drives the ad SDK end to end under Robolectric as a host app would. It points the init endpoints
 * at a local ad server and inits. It then loads, shows and taps a banner, an MREC with a malformed
 * bid, an interstitial, a rewarded VAST ad and a native ad for mediation in one activity. After a
 * trip to the background and back, it shows one native banner per template and works each one's
 * CTA, container and video controls. Every bid carries tracking URLs on that server. After each
 * step, printHits waits for that step's tracking path and prints only the hits not yet shown.
 */
package com.moloco.sdk

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.startup.InitializationProvider
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.Init.SDKInitResponse.AdUnit
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.adcap.AdCap
import com.moloco.sdk.koin.components.MolocoSDKComponent
import com.moloco.sdk.koin.modules.INIT_ENDPOINT_PROPERTY
import com.moloco.sdk.koin.modules.INIT_TRACKING_ENDPOINT_PROPERTY
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ads.StandInAdServer

/**
 * Plays the host app of the ad SDK: the SDK's front door is not in the tree, so this does what it
 * would. It starts the SDK against the stand-in ad server, inits, then loads, shows and clicks a
 * banner, an interstitial, a rewarded ad and a native ad for mediation in an Activity, then a
 * native banner of each template (printing what each shows, clicking its CTA and container and
 * working the video's controls), printing every listener call and the tracking hits the server
 * records.
 * Run: mvn -B -q test -Dtest=MolocoExample
 */
@RunWith(RobolectricTestRunner::class)
class MolocoExample {
    /**
     * The empty compose rule launches no activity of its own. It finds nodes in the Compose
     * content the SDK puts into the activity, and its mainClock drives time for the close delay
     * and the video.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The server is built and started when the test instance is made, with one ad unit per ad
     * below and the EU region. Its URLs feed every bid and endpoint, and it is stopped at the end
     * of run.
     */
    private val server = StandInAdServer(
        listOf(
            adUnit("banner_main", AdUnit.InventoryType.BANNER),
            adUnit("interstitial_level_end", AdUnit.InventoryType.INTERSTITIAL),
            adUnit("rewarded_coins", AdUnit.InventoryType.REWARD_VIDEO),
            adUnit("native_feed", AdUnit.InventoryType.NATIVE, AdUnit.Native.Type.IMAGE),
            adUnit("native_small", AdUnit.InventoryType.NATIVE, AdUnit.Native.Type.LOGO),
            adUnit("native_image", AdUnit.InventoryType.NATIVE, AdUnit.Native.Type.IMAGE),
            adUnit("native_video", AdUnit.InventoryType.NATIVE, AdUnit.Native.Type.VIDEO),
        ),
        SDKInitResponse.Region.EU,
        verifyBannerVisible = true,
    ).start()
    /**
     * This counts the server hits already printed; printHits prints from this index on and then
     * moves it forward.
     */
    private var shownHits = 0

    @Test
    fun run() {
        // The app's process lifecycle, which Android starts through the manifest's startup provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Start: the endpoints setting points init and init tracking at the stand-in server.
        System.setProperty(INIT_ENDPOINT_PROPERTY, server.initEndpoint)
        // Both endpoint properties are set before the component is built on the next line.
        System.setProperty(INIT_TRACKING_ENDPOINT_PROPERTY, server.initTrackingEndpoint)
        MolocoSDKComponent.component = MolocoSDKComponent(RuntimeEnvironment.getApplication())
        val sdk = MolocoSDKComponent.component
        // The two URLs given here are the ones the background and foreground step further down
        // waits on.
        sdk.userEventConfigService.configure(true, true, server.url("/events/foreground"), server.url("/events/background"))

        // performInit suspends, so it runs in runBlocking with the app key.
        val init = runBlocking { sdk.initService.performInit("example-app-key") }
        // On failure, check throws with the failure value. Past it, init is smart-cast to Success,
        // so init.value can be read.
        check(init is Result.Success) { "init failed: ${(init as Result.Failure).value}" }
        val initResponse = init.value
        println("init: region ${initResponse.region}, ad units ${initResponse.adUnitsList.map { "${it.id} (${it.type})" }}")
        // This waits for the init tracking hit under that path, so the init printout includes it.
        server.awaitHits("/noti-eu/")
        printHits("init")

        // The create calls return a nullable ad. The next line prints the result for an unknown
        // unit, while known units use !!.
        val adFactory = sdk.adFactory(initResponse)
        val appLifecycle = sdk.appLifecycleTrackerService
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        // This container becomes the activity's content, so views added to it are attached to the
        // window.
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        idleMain()

        println("banner for an ad unit the init response lacks: ${adFactory.createBanner(activity, appLifecycle, "unknown_unit")}")

        // Banner: loads, shows once attached, is clicked, then destroyed (hidden).
        val banner = adFactory.createBanner(activity, appLifecycle, "banner_main")!!
        banner.adShowListener = printingListener("banner")
        // The banner is attached at 320x50 before it loads, because the wait below needs it both
        // loaded and shown.
        container.addView(banner, FrameLayout.LayoutParams(320, 50))
        // The bid price is 1.25; the bid's notification URL keeps the AUCTION_PRICE macro as
        // literal text.
        banner.load(bid("banner", htmlAd("https://advertiser.example/banner"), 1.25f), loadListener("banner"))
        waitUntil { banner.isLoaded && banner.isViewShown.value }
        println("banner: isLoaded=${banner.isLoaded} isViewShown=${banner.isViewShown.value}")
        // Taps the first WebView found in the banner's view tree.
        tap(banner.find<WebView>())
        banner.destroy()
        println("banner after destroy: isViewShown=${banner.isViewShown.value}")
        // This waits for the banner's onAdHidden hit that destroy leads to, then prints everything
        // since the init hits.
        printHits("banner", awaitPath = "/sdk/banner/onAdHidden")

        // Frequency cap of the banner's placement: at most 3 a day and 2 an hour.
        val adCap = AdCap("banner_main", dCap = 3, hCap = 2)
        // getRemainingAds and incrementUsedAdCount suspend, so they run in runBlocking; the count
        // is read before and after one use.
        runBlocking {
            println("ad cap: ${adCap.getRemainingAds()} left before the banner counts")
            adCap.incrementUsedAdCount()
            println("ad cap: ${adCap.getRemainingAds()} left after it")
        }

        // A malformed bid takes the failure path.
        val badBanner = adFactory.createMREC(activity, appLifecycle, "banner_main")!!
        // The bid string is cut off mid-array, so it is not valid JSON.
        badBanner.load("{\"seatbid\": [{\"bid\": [", loadListener("MREC with a malformed bid"))
        idleMain()
        badBanner.destroy()

        // Interstitial: shown over the activity, clicked, closed with its close button.
        val interstitial = adFactory.createInterstitial(activity, appLifecycle, "interstitial_level_end")!!
        // closeDelaySeconds = 1 goes into the player JSON as close.delaySeconds, at a price of
        // 2.5.
        interstitial.load(bid("interstitial", htmlAd("https://advertiser.example/interstitial"), 2.5f, closeDelaySeconds = 1), loadListener("interstitial"))
        waitUntil { interstitial.isLoaded }
        interstitial.show(printingListener("interstitial"))
        idleMain()
        tap(activity.find<WebView>())
        // Moving the compose clock 2000 ms passes the 1 s close delay, so the Close button can be
        // clicked.
        compose.mainClock.advanceTimeBy(2_000)
        // onNodeWithContentDescription needs exactly one node with that description.
        compose.onNodeWithContentDescription("Close").performClick()
        idleMain()
        printHits("interstitial", awaitPath = "/sdk/interstitial/onAdHidden")

        // Rewarded: a VAST video played to its end rewards the user.
        val rewarded = adFactory.createRewardedInterstitial(activity, appLifecycle, "rewarded_coins")!!
        rewarded.load(bid("rewarded", vastAd(), 3.75f), loadListener("rewarded"))
        waitUntil { rewarded.isLoaded }
        rewarded.show(printingListener("rewarded"))
        // The VAST duration is 00:00:05, so 6000 ms on the compose clock and the main looper runs
        // the video past its end.
        compose.mainClock.advanceTimeBy(6_000)
        idleMain(6_000)
        printHits("rewarded", awaitPath = "/vast/complete")
        rewarded.destroy()
        interstitial.destroy()

        // Native ad for mediation: the adapter reads the assets and reports impression and clicks.
        val native = adFactory.createNativeAdForMediation(activity, appLifecycle, sdk.audioService, "native_feed")!!
        native.interactionListener = object : NativeAdForMediation.InteractionListener {
            override fun onGeneralClickHandled() = println("  native: interaction listener: click handled")

            override fun onImpressionHandled() = println("  native: interaction listener: impression handled")
        }
        native.load(bid("native", nativeAd(), 0.8f), loadListener("native"))
        waitUntil { native.isLoaded }
        println("native assets: title=${native.title} description=${native.description} sponsor=${native.sponsorText} " +
            "cta=${native.callToActionText} rating=${native.rating}\n  icon=${native.iconUri}\n  main image=${native.mainImageUri} video=${native.video}")
        // These are an impression, an icon click and a general click, in that order.
        native.handleImpression()
        native.handleIconClick()
        native.handleGeneralAdClick()
        printOpenedLinks()
        // It waits for two onAdClicked hits, one for each of the two clicks above.
        printHits("native", awaitPath = "/sdk/native/onAdClicked", count = 2)
        native.destroy()

        // The app goes to the background and back: the configured event URLs are hit.
        controller.pause().stop()
        idleMain(1_000)
        controller.start().resume()
        idleMain()
        printHits("app background/foreground", awaitPath = "/events/foreground")

        // Native banners: each template (small/logo, medium image, medium video) in the activity.
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        container.addView(column)
        // Each unit is paired with its height: 100 for the small template, 250 for the medium
        // ones. Only native_video gets a VAST video in place of the main image.
        listOf("native_small" to 100, "native_image" to 250, "native_video" to 250).forEach { (unit, height) ->
            val nativeBanner = adFactory.createNativeBanner(activity, appLifecycle, unit)!!
            nativeBanner.adShowListener = printingListener(unit)
            column.addView(nativeBanner, LinearLayout.LayoutParams(320, height))
            nativeBanner.load(bid(unit, nativeBannerAd(unit, video = unit == "native_video"), 0.9f), loadListener(unit))
            waitUntil { nativeBanner.isLoaded && nativeBanner.isViewShown.value }
            idleMain()
            // Each attached Compose view adds a root, and the last root in the list is printed as
            // what the banner shows.
            val roots = compose.onAllNodes(isRoot())
            println("$unit shows (${nativeBanner.width}x${nativeBanner.height}):")
            println(roots[roots.fetchSemanticsNodes().size - 1].printToString().prependIndent("  "))
            printHits("$unit shown", awaitPath = "/native/$unit/imp")
        }

        println("native_small: click on the CTA")
        // All three banners carry an Install CTA. Index 0 takes the first match, and the path
        // awaited below is native_small's.
        compose.onAllNodesWithText("Install")[0].performClick()
        idleMain()
        printOpenedLinks()
        printHits("the CTA click", awaitPath = "/sdk/native_small/onAdClicked")

        println("native_image: click on the container (no asset)")
        // The match needs a click action and native_image's title text, so it picks that banner's
        // clickable container and not an asset.
        compose.onAllNodes(hasClickAction() and hasText("Castle Builder native_image"))[0].performClick()
        idleMain()
        printOpenedLinks()
        printHits("the container click", awaitPath = "/native/native_image/click")

        println("native_video: unmute, pause, then play to the end")
        // The player JSON sets mute to true, so the video starts muted and shows an Unmute
        // control.
        compose.onAllNodesWithContentDescription("Unmute")[0].performClick()
        idleMain()
        compose.mainClock.advanceTimeBy(1_000)
        println("  shows: ${videoText()}")
        // The first play/pause click pauses the video, and the second, below, resumes it.
        compose.onAllNodesWithContentDescription("play/pause")[0].performClick()
        compose.mainClock.advanceTimeBy(1_000)
        println("  shows: ${videoText()}")
        compose.onAllNodesWithContentDescription("play/pause")[0].performClick()
        // Moving 6000 ms passes the 5 s duration, so the video ends.
        compose.mainClock.advanceTimeBy(6_000)
        println("  shows: ${videoText()}")
        // The rewarded video already hit the complete path once, so this waits for a count of 2.
        printHits("the video", awaitPath = "/vast/complete", count = 2)
        server.stop()
    }

    /**
     * This reads the first node whose text contains "video " and joins its Text values. With no
     * such node, it reports that the video has ended.
     */
    private fun videoText() = compose.onAllNodes(hasText("video ", substring = true)).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString() ?: "no video, it has ended"

    /**
     * An ORTB bid response whose tracking URLs point at the stand-in server.
     */
    private fun bid(name: String, adm: String, price: Float, closeDelaySeconds: Int = 0): String =
        bidJson(adm, price, server.url("/burl/$name?price=\${AUCTION_PRICE}"), server.url("/sdk/$name"), player(closeDelaySeconds).toString())

    /**
     * The player JSON gives the close button's delay (from the parameter), padding, size,
     * alignment and color. For mute, it gives a muted start, padding, alignment and color.
     */
    private fun player(closeDelaySeconds: Int): JsonObject = buildJsonObject {
        putJsonObject("close") {
            put("delaySeconds", closeDelaySeconds)
            put("padding", 8)
            put("controlSize", 30)
            put("horizontalAlignment", "End")
            put("verticalAlignment", "Top")
            put("foregroundColor", "#FFFFFF")
        }
        putJsonObject("mute") {
            put("mute", true)
            put("padding", 8)
            put("horizontalAlignment", "Start")
            put("verticalAlignment", "Top")
            put("foregroundColor", "#FFFFFF")
        }
    }

    /**
     * The HTML ad holds one link to the given advertiser page.
     */
    private fun htmlAd(link: String) = "<html><body><a href=\"$link\">Play now</a></body></html>"

    /**
     * The VAST ad is a 5 s linear creative, and each of its tracking events points at a path on
     * the local server. The native video banner reuses it.
     */
    private fun vastAd() = """
        <VAST version="3.0"><Ad id="1"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Coins</AdTitle>
        <Impression>${server.url("/vast/impression")}</Impression><Creatives><Creative><Linear>
        <Duration>00:00:05</Duration><TrackingEvents>
        <Tracking event="unmute">${server.url("/vast/unmute")}</Tracking>
        <Tracking event="pause">${server.url("/vast/pause")}</Tracking>
        <Tracking event="resume">${server.url("/vast/resume")}</Tracking>
        <Tracking event="midpoint">${server.url("/vast/midpoint")}</Tracking>
        <Tracking event="complete">${server.url("/vast/complete")}</Tracking></TrackingEvents>
        <VideoClicks><ClickThrough>https://advertiser.example/rewarded</ClickThrough></VideoClicks>
        <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360">${server.url("/media/coins.mp4")}</MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>
    """.trimIndent()

    /**
     * The mediation native ad marks its first three assets as required. The impression tracker
     * keeps the AUCTION_PRICE macro as literal text, and click trackers sit beside the link.
     */
    private fun nativeAd(): String = buildJsonObject {
        putJsonObject("native") {
            putJsonArray("assets") {
                addJsonObject { put("id", 0); put("required", 1); putJsonObject("img") { put("url", server.url("/asset/icon.png")) } }
                addJsonObject { put("id", 1); put("required", 1); putJsonObject("img") { put("url", server.url("/asset/main.png")) } }
                addJsonObject { put("id", 4); put("required", 1); putJsonObject("title") { put("text", "Castle Builder") } }
                addJsonObject { put("id", 5); putJsonObject("data") { put("value", "Stand-in Games") } }
                addJsonObject { put("id", 6); putJsonObject("title") { put("text", "Build a castle, defend it.") } }
                addJsonObject { put("id", 7); putJsonObject("data") { put("value", "4.5") } }
                addJsonObject { put("id", 8); putJsonObject("data") { put("value", "Install") } }
            }
            putJsonObject("link") {
                put("url", "https://advertiser.example/native")
                putJsonArray("clicktrackers") { add(server.url("/native/click")) }
            }
            putJsonArray("imptrackers") { add(server.url("/native/imp?price=\${AUCTION_PRICE}")) }
            putJsonArray("eventtrackers") { addJsonObject { put("event", 1); put("method", 1); put("url", server.url("/native/event-imp")) } }
        }
    }.toString()

    /**
     * A native banner's response: title, sponsored, icon, rating, CTA, main image (or a VAST video)
     * and a privacy link.
     */
    private fun nativeBannerAd(unit: String, video: Boolean): String = buildJsonObject {
        putJsonObject("native") {
            putJsonArray("assets") {
                addJsonObject { put("id", 0); putJsonObject("img") { put("url", server.url("/asset/icon.png")) } }
                // With video, a VAST tag asset takes the place of the main image asset.
                if (video) {
                    addJsonObject { put("id", 3); putJsonObject("video") { put("vasttag", vastAd()) } }
                } else {
                    addJsonObject { put("id", 1); putJsonObject("img") { put("url", server.url("/asset/main.png")) } }
                }
                addJsonObject { put("id", 4); putJsonObject("title") { put("text", "Castle Builder $unit") } }
                addJsonObject { put("id", 5); putJsonObject("data") { put("value", "Stand-in Games") } }
                addJsonObject { put("id", 7); putJsonObject("data") { put("value", "3.5") } }
                // The CTA asset has its own link, separate from the ad's link below. This is why
                // the CTA click and the container click go to different places.
                addJsonObject {
                    put("id", 8)
                    putJsonObject("data") { put("value", "Install") }
                    putJsonObject("link") { put("url", "https://advertiser.example/$unit/install") }
                }
            }
            putJsonObject("link") {
                put("url", "https://advertiser.example/$unit")
                // Each unit gets its own click and impression paths, so the awaits above can tell
                // the three banners apart.
                putJsonArray("clicktrackers") { add(server.url("/native/$unit/click")) }
            }
            putJsonArray("imptrackers") { add(server.url("/native/$unit/imp")) }
            put("privacy", "https://privacy.example/$unit")
        }
    }.toString()

    /**
     * The load listener prints each load result with the step's name.
     */
    private fun loadListener(name: String) = object : AdLoad.Listener {
        override fun onAdLoadSuccess(molocoAd: MolocoAd) = println("  $name: onAdLoadSuccess(${molocoAd.adUnitId})")

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) = println("  $name: onAdLoadFailed($molocoAdError)")
    }

    /**
     * One object implements all three show-listener types, so the same printer serves banners,
     * interstitials and rewarded ads.
     */
    private fun printingListener(name: String) = object : BannerAdShowListener, InterstitialAdShowListener, RewardedInterstitialAdShowListener {
        override fun onAdShowSuccess(adInfo: MolocoAd) = println("  $name: onAdShowSuccess(${adInfo.adUnitId})")

        override fun onAdShowFailed(molocoAdError: MolocoAdError) = println("  $name: onAdShowFailed($molocoAdError)")

        override fun onAdHidden(adInfo: MolocoAd) = println("  $name: onAdHidden(${adInfo.adUnitId})")

        override fun onAdClicked(adInfo: MolocoAd) = println("  $name: onAdClicked(${adInfo.adUnitId})")

        override fun onRewardedVideoStarted(adInfo: MolocoAd) = println("  $name: onRewardedVideoStarted(${adInfo.adUnitId})")

        override fun onRewardedVideoCompleted(adInfo: MolocoAd) = println("  $name: onRewardedVideoCompleted(${adInfo.adUnitId})")

        override fun onUserRewarded(adInfo: MolocoAd) = println("  $name: onUserRewarded(${adInfo.adUnitId})")
    }

    /**
     * printHits may first wait for count hits at awaitPath, then prints only the hits past
     * shownHits. For example, with 3 already shown and 5 recorded, it prints the last 2 and sets
     * shownHits to 5.
     */
    private fun printHits(step: String, awaitPath: String? = null, count: Int = 1) {
        awaitPath?.let { server.awaitHits(it, count) }
        val hits = server.hits
        println("tracking hits after $step:")
        hits.drop(shownHits).forEach { println("  GET $it") }
        shownHits = hits.size
    }

    private fun printOpenedLinks() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity removes one started intent per call until it returns null, so each
        // link is printed once. The list is reversed before printing.
        generateSequence { application.nextStartedActivity }.toList().asReversed().forEach { println("  opened link: ${it.dataString}") }
    }

    private fun tap(view: View) {
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // The touch sends down and then up at (1, 1), with both times at 0 and no meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0))
        }
        idleMain()
        printOpenedLinks()
    }

    /**
     * find searches the activity's whole window, starting from its decor view.
     */
    private inline fun <reified T : View> Activity.find(): T = window.decorView.find()

    /**
     * first() throws if the tree holds no view of type T.
     */
    private inline fun <reified T : View> View.find(): T = findAll(this).filterIsInstance<T>().first()

    /**
     * findAll returns the view and then, depth first and in child order, every view under it.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it)) } } ?: emptyList())
}
