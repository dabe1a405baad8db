/*
 * Turns a player model of skip, close, mute, replay, CTA, progress-bar, privacy-icon and
 * auto-store settings into AggregatedOptions for the ad renderer. These options bundle VAST video
 * options with web-view options and Compose control renderers. Player.toBannerAggregatedOptions
 * and toFullscreenAggregatedOptions build one AdWebViewOptions and pass that same instance into
 * both web-view slots, next to a VastOptions from toVastOptions. Each control takes its size,
 * padding, colors and placement from the model, and the private Alignment function maps placement
 * to Compose. The Default entry points run the same conversion over a lazily built player, and
 * banners render no close, CTA or progress-bar control.
 */
package com.moloco.sdk.internal

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.AutoStore
import com.moloco.sdk.internal.ortb.model.HorizontalAlignment
import com.moloco.sdk.internal.ortb.model.Mute
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.internal.ortb.model.ProgressBar
import com.moloco.sdk.internal.ortb.model.SkipClose
import com.moloco.sdk.internal.ortb.model.VerticalAlignment
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdWebViewOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCloseAfterCountdownIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdWebViewRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.adSkipAfterCountdownIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultAdSkipCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultProgressBar
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultReplayButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Used wherever a control's model leaves backgroundColor null; the CTA button is the exception and
 * falls back to molocoBlue instead.
 */
private val DefaultBackgroundButtonColor = Color.Unspecified
private val DefaultForegroundColor = molocoBlue
/**
 * Fallback for replay and mute buttons whose controlSize is null; close and skip always read their
 * own non-null size.
 */
private val DefaultControlSize = DpSize(30.dp, 30.dp)
/**
 * Same 30 as DefaultControlSize, kept as a raw number because SkipClose takes an unsigned size;
 * the two must be changed together.
 */
private const val DefaultControlSizeRaw = 30

/**
 * Converts alignment model objects to Compose [Alignment].
 */
private fun Alignment(horizontal: HorizontalAlignment, vertical: VerticalAlignment): Alignment {
    // Left and Start both count as start, and Right and End both count as end, so both enum styles
    // give the same Compose alignment.
    val top = vertical == VerticalAlignment.Top
    val bottom = vertical == VerticalAlignment.Bottom
    val centerVertically = vertical == VerticalAlignment.Center
    val start = horizontal == HorizontalAlignment.Left || horizontal == HorizontalAlignment.Start
    val end = horizontal == HorizontalAlignment.Right || horizontal == HorizontalAlignment.End
    val centerHorizontally = horizontal == HorizontalAlignment.Center

    // If a value on either axis matches none of the checked values, no flag on that axis is set
    // and the else branch picks TopStart.
    return when {
        top && start -> Alignment.TopStart
        top && centerHorizontally -> Alignment.TopCenter
        top && end -> Alignment.TopEnd
        centerVertically && start -> Alignment.CenterStart
        centerVertically && centerHorizontally -> Alignment.Center
        centerVertically && end -> Alignment.CenterEnd
        bottom && start -> Alignment.BottomStart
        bottom && centerHorizontally -> Alignment.BottomCenter
        bottom && end -> Alignment.BottomEnd
        else -> Alignment.TopStart
    }
}

// Banners get no close button; the lambda then yields null.
private fun toCloseButton(
    close: SkipClose,
    isBanner: Boolean,
): @Composable () -> (@Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (CustomUserEventBuilderService.UserInteraction.Button) -> Unit) -> Unit)? = {
    if (isBanner) {
        null
    } else {
        // The UInt size goes through Int to dp; for example, a size of 30 gives a 30x30 dp button,
        // 15 sp countdown text from 30.sp / 2, and a 13.5 dp close icon from 30 * 0.45.
        val controlSize = close.controlSize.toInt().dp
        val buttonSize = DpSize(controlSize, controlSize)
        defaultAdCloseCountdownButton(
            Alignment(close.horizontalAlignment, close.verticalAlignment),
            PaddingValues(close.padding.toInt().dp),
            close.foregroundColor,
            buttonSize,
            close.controlSize.toInt().sp / 2,
            false,
            adCloseAfterCountdownIcon(
                painterResource(R.drawable.moloco_close),
                buttonSize * 0.45f,
                backgroundColor = close.backgroundColor ?: DefaultBackgroundButtonColor,
            ),
        )
    }
}

/**
 * Wraps the skip drawable as the icon shown once the skip countdown ends; the caller passes 40% of
 * the button size.
 */
@Composable
private fun defaultMolocoSkipAfterCountdownButtonPart(size: DpSize, backgroundColor: Color) =
    adSkipAfterCountdownIcon(
        painterResource(R.drawable.moloco_skip),
        size,
        backgroundColor = backgroundColor,
    )

/**
 * The web-view close delay and close button both come from player.close, so HTML ads and VAST ads
 * share one close setup.
 */
private fun toAdWebViewOptions(player: Player, isBanner: Boolean): AdWebViewOptions =
    AdWebViewOptions(
        player.close.delaySeconds,
        defaultAdWebViewRenderer(closeButton = toCloseButton(player.close, isBanner)),
    )

/**
 * forceSkippable defaults to null when the model has no skip section and to true otherwise, while
 * the rewarded path passes false. When a section is missing, its skip or dec close delay falls
 * back to 0. The first auto-store flag needs both enabled and onSkip, and the second needs only
 * enabled.
 */
private fun toVastOptions(
    player: Player,
    isBanner: Boolean,
    forceSkippable: Boolean? = if (player.skip == null) null else true,
) = VastOptions(
    player.mute.mute,
    forceSkippable,
    player.skip?.delaySeconds ?: 0u,
    player.close.delaySeconds,
    player.dec?.close?.delaySeconds ?: 0u,
    player.autoStore?.let { it.enabled && it.onSkip } ?: false,
    player.autoStore?.enabled ?: false,
    defaultVastRenderer(
        replayButton = {
            player.replay?.let {
                // A 40 dp replay size gives a 40x40 dp button with a 26 dp image (0.65 scale), and
                // a null size uses the 30x30 default; a null replay section renders no replay
                // button.
                val size = it.controlSize?.let { dp -> DpSize(dp.toInt().dp, dp.toInt().dp) }
                    ?: DefaultControlSize
                defaultReplayButton(
                    size = size,
                    imageSize = size * 0.65f,
                    backgroundColor = it.backgroundColor ?: DefaultBackgroundButtonColor,
                    alignment = Alignment(it.horizontalAlignment, it.verticalAlignment),
                    padding = PaddingValues(it.padding.toInt().dp),
                    foregroundColor = it.foregroundColor,
                    defaultImage = painterResource(R.drawable.moloco_replay),
                )
            }
        },
        muteButton = {
            val size = player.mute.controlSize?.let { DpSize(it.toInt().dp, it.toInt().dp) }
                ?: DefaultControlSize
            defaultMuteButton(
                size = size,
                imageSize = size * 0.6f,
                backgroundColor = player.mute.backgroundColor
                    ?: DefaultBackgroundButtonColor,
                alignment = Alignment(player.mute.horizontalAlignment, player.mute.verticalAlignment),
                padding = PaddingValues(player.mute.padding.toInt().dp),
                foregroundColor = player.mute.foregroundColor,
                iconMuted = painterResource(R.drawable.moloco_volume_off),
                iconUnmuted = painterResource(R.drawable.moloco_volume_on),
            )
        },
        closeButton = toCloseButton(player.close, isBanner),
        skipButton = {
            player.skip?.let {
                // Unlike replay and mute, skip's controlSize is used without a null check. The
                // button is therefore sized like the close button, with text at half the size in
                // sp and the icon at 0.4 of the button.
                val controlSize = it.controlSize.toInt().dp
                val buttonSize = DpSize(controlSize, controlSize)
                defaultAdSkipCountdownButton(
                    Alignment(it.horizontalAlignment, it.verticalAlignment),
                    PaddingValues(it.padding.toInt().dp),
                    it.foregroundColor,
                    buttonSize,
                    it.controlSize.toInt().sp / 2,
                    false,
                    defaultMolocoSkipAfterCountdownButtonPart(
                        buttonSize * 0.4f,
                        it.backgroundColor ?: DefaultBackgroundButtonColor,
                    ),
                )
            }
        },
        ctaButton = {
            if (!isBanner) {
                // A CTA is drawn only for non-banner ads that have a cta section, and a null
                // background falls back to molocoBlue.
                player.cta?.let {
                    molocoCTAButton(
                        Alignment(it.horizontalAlignment, it.verticalAlignment),
                        PaddingValues(it.padding.toInt().dp),
                        it.text,
                        it.foregroundColor,
                        it.backgroundColor ?: molocoBlue,
                        it.imageUrl,
                    )
                }
            } else {
                null
            }
        },
        isAllAreaClickable = OverrideVastContainerOnClick(player.isAllAreaClickable),
        progressBar = {
            if (!isBanner) {
                // The progress bar is likewise shown only outside banners and only when
                // configured, with no size or background taken from the model.
                player.progressBar?.let {
                    defaultProgressBar(
                        Alignment(it.horizontalAlignment, it.verticalAlignment),
                        PaddingValues(it.padding.toInt().dp),
                        it.foregroundColor,
                    )
                }
            } else {
                null
            }
        },
        vastIcon = {
            player.vastPrivacyIcon
                ?.let {
                    // A configured privacy icon uses the model's placement, and without one
                    // defaultVastIcon() runs with its own defaults, so the icon lambda is never
                    // null.
                    defaultVastIcon(
                        Alignment(it.horizontalAlignment, it.verticalAlignment),
                        PaddingValues(it.padding.toInt().dp),
                    )
                } ?: defaultVastIcon()
        },
    ),
)

/**
 * Built on first use by either Default entry point, then reused; the same SkipClose value fills
 * both of the first two Player parameters, and every control uses DefaultForegroundColor.
 */
private val DefaultPlayerExt by lazy {
    val skipClose = SkipClose(
        5u,
        10u,
        DefaultControlSizeRaw.toUInt(),
        HorizontalAlignment.End,
        VerticalAlignment.Top,
        DefaultForegroundColor,
    )
    Player(
        skipClose,
        skipClose,
        ProgressBar(
            0u,
            HorizontalAlignment.Center,
            VerticalAlignment.Bottom,
            DefaultForegroundColor,
        ),
        Mute(
            false,
            10u,
            HorizontalAlignment.Start,
            VerticalAlignment.Top,
            DefaultForegroundColor,
        ),
        null,
        null,
        true,
        AutoStore(false),
    )
}

/**
 * Options built from the lazily created default player, without any ad-specific player model.
 */
fun DefaultMolocoBannerAggregatedOptions(): AggregatedOptions =
    DefaultPlayerExt.toBannerAggregatedOptions()

/**
 * The rewarded flag is passed straight through, so rewarded defaults come out non-skippable as
 * described for the fullscreen builder.
 */
fun DefaultMolocoFullscreenAdAggregatedOptions(rewarded: Boolean): AggregatedOptions =
    DefaultPlayerExt.toFullscreenAggregatedOptions(rewarded)

/**
 * Because isBanner is true, the web-view close button and the VAST close, CTA and progress-bar
 * controls all come out null.
 */
fun Player.toBannerAggregatedOptions(): AggregatedOptions {
    val adWebViewOptions = toAdWebViewOptions(this, true)
    return AggregatedOptions(
        toVastOptions(this, isBanner = true),
        adWebViewOptions,
        adWebViewOptions,
    )
}

/**
 * The flag only changes forceSkippable: rewarded ads pass false, and other ads keep the default,
 * which is true only when a skip section exists.
 */
fun Player.toFullscreenAggregatedOptions(rewarded: Boolean): AggregatedOptions {
    val adWebViewOptions = toAdWebViewOptions(this, false)
    return AggregatedOptions(
        if (rewarded) {
            toVastOptions(this, isBanner = false, forceSkippable = false)
        } else {
            toVastOptions(this, isBanner = false)
        },
        adWebViewOptions,
        adWebViewOptions,
    )
}
