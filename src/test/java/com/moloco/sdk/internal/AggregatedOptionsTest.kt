/*
 * Decodes a player ext with the package's Json() parser, which here accepts unquoted keys and
 * values. It then checks the fullscreen options built from that ext, the fullscreen defaults, and
 * how many Close controls the rendered static options show.
 */
package com.moloco.sdk.internal

import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastOptions
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AggregatedOptionsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Eight-digit colours carry alpha first: "#80FFFFFF" becomes white at alpha 0x80/255, about
     * 0.5.
     */
    private val player = Json().decodeFromString(
        Player.serializer(),
        """{close: {delaySeconds: 4, padding: 2, controlSize: 30, horizontalAlignment: End, verticalAlignment: Top, foregroundColor: "#FF0000"},
            skip: {delaySeconds: 3, padding: 2, controlSize: 30, horizontalAlignment: Start, verticalAlignment: Bottom, foregroundColor: "#80FFFFFF"},
            mute: {mute: true, padding: 2, horizontalAlignment: Start, verticalAlignment: Top, foregroundColor: "#FFFFFF"},
            autoStore: {enabled: true, onSkip: true}, dec: {close: {delaySeconds: 6}}, isAllAreaClickable: false}""",
    )

    /**
     * Puts seven VastOptions fields into a list in a fixed order, so one assertion compares them
     * all; the expected lists below follow this order.
     */
    private fun VastOptions.values() = listOf(
        startMuted, overrideSkipEnabled, overrideSkipEnabledDelaySeconds, closeDelaySeconds, decDelaySeconds, autoStoreOnSkip, autoStoreOnComplete,
    )

    /**
     * Draws the static options' renderer on a plain View with a no-op callback in the Compose
     * rule, then counts nodes described as Close.
     */
    private fun closeButtons(options: AggregatedOptions): Int {
        compose.setContent { options.staticOptions.renderer(View(RuntimeEnvironment.getApplication()), 0) {} }
        return compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().size
    }

    @Test
    fun `the player ext sets the delays, mute, skip and colours, and rewarded is never skippable`() {
        assertEquals(Color.Red, player.close.foregroundColor)
        assertEquals(Color.White.copy(alpha = 0x80 / 255f), player.skip!!.foregroundColor)

        val fullscreen = player.toFullscreenAggregatedOptions(rewarded = false)
        // Traced from the ext: mute.mute gives startMuted, the skip block enables skip after 3 s,
        // close waits 4 s, dec.close gives 6 s, and autoStore with onSkip sets both auto-store
        // flags.
        assertEquals(listOf(true, true, 3u, 4u, 6u, true, true), fullscreen.vastOptions.values())
        assertEquals(4u, fullscreen.staticOptions.closeDelaySeconds)
        // Rewarded turns skip off even though the ext has a skip block; the defaults do the same.
        assertEquals(false, player.toFullscreenAggregatedOptions(rewarded = true).vastOptions.overrideSkipEnabled)
        // Defaults: not muted, skip after 5 s, close after 5 s, no dec delay, no auto-store.
        assertEquals(listOf(false, true, 5u, 5u, 0u, false, false), DefaultMolocoFullscreenAdAggregatedOptions(rewarded = false).vastOptions.values())
        assertEquals(false, DefaultMolocoFullscreenAdAggregatedOptions(rewarded = true).vastOptions.overrideSkipEnabled)
    }

    @Test
    fun `banners have no close button`() {
        assertEquals(0, closeButtons(DefaultMolocoBannerAggregatedOptions()))
    }

    @Test
    fun `fullscreen ads have one`() {
        assertEquals(1, closeButtons(player.toFullscreenAggregatedOptions(rewarded = false)))
    }
}
