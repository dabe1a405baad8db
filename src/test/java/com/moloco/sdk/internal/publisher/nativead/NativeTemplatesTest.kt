/*
 * Renders the small, medium image and medium video native view providers from PreparedNativeAssets
 * built here. It checks rendered text and descriptions, which assets each template needs, the id
 * each click reports, video controls and completion callbacks, and star fill read from drawn
 * pixels. One test runs NativeBanner end to end against a StandInAdServer for impression and click
 * tracking. Views go into the activity the Compose rule launches, and native graphics mode makes
 * drawn pixels readable.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import com.moloco.sdk.NoCustomUserEvents
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumImageAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumVideoAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeSmallAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeOrtbResponse
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ads.StandInAdServer
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeTemplatesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Links the templates open are recorded here instead of being launched; privacy clicks add the
     * word privacy.
     */
    private val openedLinks = mutableListOf<String>()
    private val linkHandler = object : ExternalLinkHandler {
        override fun invoke(url: String) {
            openedLinks += url
        }
    }

    /**
     * Duration is written as 00:00:0 followed by the number, so seconds must be 0 to 9 (4 gives
     * 00:00:04). media = false leaves MediaFiles empty.
     */
    private fun vast(seconds: Int, media: Boolean = true) = """<VAST version="3.0"><Ad><InLine><Creatives><Creative>
        <Linear><Duration>00:00:0$seconds</Duration><MediaFiles>${if (media) "<MediaFile>https://cdn.example/v.mp4</MediaFile>" else ""}</MediaFiles></Linear>
        </Creative></Creatives></InLine></Ad></VAST>"""

    /**
     * Every asset gets its own link ending in its id.
     */
    private fun origin(id: Int) = NativeOrtbResponse.Asset(id, link = NativeOrtbResponse.Link("https://ad.example/$id"))

    /**
     * A full asset set: images 0 and 1, title 4, data 5, 7 and 8, and video 3. Any id passed in
     * missing is dropped, so assets(5, 7) lacks sponsor and rating.
     */
    private fun assets(vararg missing: Int, rating: String = "3.7", vastAd: String = vast(2)) = PreparedNativeAssets(
        listOf(0, 1).associateWith { PreparedNativeAsset.Image(it, origin(it), "file:///asset$it.png") }.filterKeys { it !in missing },
        mapOf(4 to PreparedNativeAsset.Title(4, origin(4), "Castle Builder")).filterKeys { it !in missing },
        mapOf(5 to "Stand-in Games", 7 to rating, 8 to "Install").mapValues { (id, value) -> PreparedNativeAsset.Data(id, origin(id), value) }
            .filterKeys { it !in missing },
        mapOf(3 to PreparedNativeAsset.Video(3, origin(3), vastAd)).filterKeys { it !in missing },
    )

    /**
     * A getter, so each use builds fresh providers. Index 0 is small, 1 medium image and 2 medium
     * video, which the tests rely on.
     */
    private val providers get() = listOf(NativeSmallAdViewProvider(), NativeMediumImageAdViewProvider(), NativeMediumVideoAdViewProvider(linkHandler))

    /**
     * Fills in default callbacks; returns null when the template lacks a required asset.
     */
    private fun NativeAdViewProvider.view(
        assets: PreparedNativeAssets,
        privacy: Boolean = true,
        onAssetClick: (Int?) -> Unit = {},
        onVastCompletionStatus: (Boolean) -> Unit = {},
        onError: (Int) -> Unit = {},
    ): View? = createNativeAdView(compose.activity, NoCustomUserEvents, assets, onAssetClick, onVastCompletionStatus, privacy, { openedLinks += "privacy" }, onError)

    /**
     * A null view fails here.
     */
    private fun show(view: View?) {
        compose.activity.setContentView(view!!)
        compose.waitForIdle()
    }

    /**
     * Idles the main looper in 10 ms steps for up to 10 s and returns quietly at the deadline,
     * leaving the next assertion to fail.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun eachTemplateRendersItsAssets() {
        providers.forEachIndexed { index, provider ->
            show(provider.view(assets()))
            // Every template shows the Sponsored label, title, sponsor and call to action.
            listOf("Sponsored", "Castle Builder", "Stand-in Games", "Install").forEach {
                compose.onNodeWithText(it, useUnmergedTree = true).assertExists()
            }
            listOf("privacy", "ad icon").forEach { compose.onNodeWithContentDescription(it, useUnmergedTree = true).assertExists() }
            assertEquals(5, compose.onAllNodesWithContentDescription("rating star", useUnmergedTree = true).fetchSemanticsNodes().size)
            // Only the medium image template shows a main image, and only the video template shows
            // a player.
            assertEquals(index == 1, compose.onAllNodesWithContentDescription("main image", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
            assertEquals(index == 2, compose.onAllNodes(hasText("video v.mp4", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun bannerClicksOpenTheLinkTrackAndTellTheListener() {
        // Started with no ad units and stopped at the end of this test.
        val server = StandInAdServer(emptyList(), com.moloco.sdk.Init.SDKInitResponse.Region.US, false).start()
        // The call to action has its own link without trackers. The title has no link, so its
        // click falls to the ad-level link and click tracker.
        val adm = """{"native":{"assets":[
            {"id":0,"required":1,"img":{"url":"${server.url("/asset/icon.png")}"}},
            {"id":4,"required":1,"title":{"text":"Castle Builder"}},
            {"id":8,"required":1,"data":{"value":"Install"},"link":{"url":"https://ad.example/cta"}}],
            "link":{"url":"https://ad.example/app","clicktrackers":["${server.url("/click")}"]},
            "imptrackers":["${server.url("/imp")}"],"privacy":"https://privacy.example"}}"""
        var clicks = 0
        val banner = NativeBanner(compose.activity, NoCustomUserEvents, adm, NativeSmallAdViewProvider(), linkHandler)
        banner.adShowListener = object : NativeAdShowListener {
            override fun onShowError() {}
            override fun onClick() {
                clicks++
            }
            override fun onVastCompletionStatus(isSuccess: Boolean) {}
        }
        banner.load(5.seconds, object : AdLoad.Listener {
            override fun onLoad() {}
            override fun onLoadTimeout() {}
            override fun onLoadError() {}
        })
        show(banner)
        idleUntil { banner.isAdDisplaying.value }
        // The impression tracker is hit once the ad is displaying.
        assertEquals(listOf("/imp"), server.awaitHits("/imp"))

        // The call to action and title count as clicks and open their links. Privacy opens its URL
        // but is not counted, and the server records a single /click hit for the two clicks.
        compose.onNodeWithText("Install", useUnmergedTree = true).performClick()
        compose.onNode(hasClickAction() and hasText("Castle Builder")).performClick()
        compose.onNodeWithContentDescription("privacy", useUnmergedTree = true).performClick()
        assertEquals(listOf("https://ad.example/cta", "https://ad.example/app", "https://privacy.example"), openedLinks)
        assertEquals(2, clicks)
        assertEquals(listOf("/click"), server.awaitHits("/click"))
        banner.destroy()
        assertFalse(banner.isLoaded.value)

        // The medium image template needs a main image, which this ad lacks.
        var failed = false
        val noMainImage = NativeBanner(compose.activity, NoCustomUserEvents, adm, NativeMediumImageAdViewProvider(), linkHandler)
        noMainImage.load(5.seconds, object : AdLoad.Listener {
            override fun onLoad() {}
            override fun onLoadTimeout() {}
            override fun onLoadError() {
                failed = true
            }
        })
        idleUntil { failed }
        assertFalse(noMainImage.isLoaded.value)
        server.stop()
    }

    @Test
    fun missingRequiredAssetGivesNoView() {
        // Required ids per template: small needs 0, 4 and 8, medium image also 1, and video also
        // 3. Dropping any one yields no view.
        listOf(listOf(0, 4, 8), listOf(0, 1, 4, 8), listOf(0, 3, 4, 8)).zip(providers).forEach { (required, provider) ->
            required.forEach { assertNull("${provider.javaClass.simpleName} without $it", provider.view(assets(it))) }
        }
    }

    @Test
    fun videoTemplateMuteAndPlayPauseWorkOnThePlayer() {
        // The player starts playing and muted; the Unmute control switches it to show Mute.
        show(NativeMediumVideoAdViewProvider(linkHandler).view(assets(vastAd = vast(4))))
        compose.onNodeWithText("video v.mp4 playing 0/4s muted", useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("Unmute", useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("Mute", useUnmergedTree = true).assertExists()

        // With auto-advance off, the clock moves only on advanceTimeBy. Two seconds paused stays
        // at 0 s, then 2.1 s of play reaches 2 of 4 s.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("play/pause", useUnmergedTree = true).performClick()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("video v.mp4 paused 0/4s", useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("play/pause", useUnmergedTree = true).performClick()
        compose.mainClock.advanceTimeBy(2_100)
        compose.onNodeWithText("video v.mp4 playing 2/4s", useUnmergedTree = true).assertExists()
    }

    @Test
    fun videoErrorSkipAndCompleteReachTheCallbacks() {
        val reported = mutableListOf<Any>()
        val provider = NativeMediumVideoAdViewProvider(linkHandler)
        // Each call renders a new view for one VAST and records completion flags and errors.
        fun play(vastAd: String) = show(provider.view(assets(vastAd = vastAd), onVastCompletionStatus = { reported += it }, onError = { reported += "error $it" }))

        // No media file gives error 3; a 1 s video run for 1.5 s completes with true.
        play(vast(1, media = false))
        play(vast(1))
        compose.mainClock.advanceTimeBy(1_500)
        play(vast(9))
        // Reads the provider's private vastAdController by reflection, which belongs to the last
        // view, and skips its linear part, which reports false.
        val controller = provider.javaClass.getDeclaredField("vastAdController").apply { isAccessible = true }.get(provider) as AdController
        (controller.currentAdPart.value as AdViewModel.AdPart.Linear).viewModel.onSkip()
        compose.waitForIdle()
        assertEquals(listOf("error 3", true, false), reported)
    }

    @Test
    fun assetClicksReportTheirIds() {
        val clicked = mutableListOf<Int?>()
        // The whole ad card: the clickable node whose merged text holds Sponsored.
        val container = hasClickAction() and hasText("Sponsored")
        listOf(
            NativeMediumImageAdViewProvider() to hasContentDescription("main image"),
            NativeMediumVideoAdViewProvider(linkHandler) to hasText("video", substring = true),
        ).forEach { (provider, media) ->
            show(provider.view(assets(), onAssetClick = { clicked += it }))
            // Clicks the first node of each asset: icon 0, media 1 or 3, rating 7, title 4,
            // sponsor 5, call to action 8. A click near the card's top centre hits no asset and
            // reports null.
            listOf(hasContentDescription("ad icon"), media, hasContentDescription("rating star"), hasText("Castle Builder"),
                hasText("Stand-in Games"), hasText("Install")).forEach { compose.onAllNodes(it, useUnmergedTree = true)[0].performClick() }
            compose.onNode(container).performTouchInput { click(percentOffset(0.5f, 0.02f)) }
        }
        assertEquals(listOf(0, 1, 7, 4, 5, 8, null, 0, 3, 7, 4, 5, 8, null), clicked)
    }

    @Test
    fun ratingFillsWholeStarsOutOfFiveAndOptionalAssetsMayBeMissing() {
        // The ARGB colour a filled star's centre pixel must have.
        val fill = 0xFFFFC700.toInt()
        // Only whole stars fill: 3.7 fills 3, 7 is held at 5, and text that isn't a number fills
        // none. Five stars are drawn each time.
        listOf("3.7" to 3, "7" to 5, "n/a" to 0).forEach { (rating, filled) ->
            val view = NativeSmallAdViewProvider().view(assets(rating = rating))!!
            show(view)
            // Draws the view into a bitmap and samples each star's centre pixel.
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val colors = compose.onAllNodesWithContentDescription("rating star", useUnmergedTree = true).fetchSemanticsNodes()
                .map { it.boundsInRoot.center.run { image.getPixel(x.toInt(), y.toInt()) } }
            assertEquals(rating, List(5) { it < filled }, colors.map { it == fill })
        }

        // Without sponsor (5) and rating (7), the Sponsored label, sponsor text and stars are
        // gone, while privacy stays.
        show(NativeSmallAdViewProvider().view(assets(5, 7), privacy = true))
        compose.onNodeWithContentDescription("privacy", useUnmergedTree = true).assertExists()
        listOf(hasText("Sponsored"), hasText("Stand-in Games")).forEach { compose.onNode(it, useUnmergedTree = true).assertDoesNotExist() }
        assertEquals(0, compose.onAllNodesWithContentDescription("rating star", useUnmergedTree = true).fetchSemanticsNodes().size)
        // privacy = false removes the privacy control.
        show(NativeSmallAdViewProvider().view(assets(5), privacy = false))
        compose.onNodeWithContentDescription("privacy", useUnmergedTree = true).assertDoesNotExist()
    }
}
