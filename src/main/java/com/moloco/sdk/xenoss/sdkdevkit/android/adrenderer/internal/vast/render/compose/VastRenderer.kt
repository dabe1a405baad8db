/*
 * Renders a VAST ad in Compose from an AdViewModel. VastRenderer collects the model's current
 * part, canReplay and ctaAvailable, and stacks everything in one Box. The linear video comes first
 * through LinearPart, then the replay, CTA and go-next controls are drawn over it. Each control is
 * an optional slot lambda, and a null slot is simply not shown. defaultVastRenderer creates the
 * slots inside the composition and always passes null for the playback control. Button shown and
 * hidden events return to the view models through onButtonRendered and onButtonUnRendered.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_AD_BUTTON_PADDING
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_BUTTON_DP_SIZE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_COLOR
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.VideoPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position

/** Renders a VAST ad full size: what [VastOptions][com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastOptions] carries. */
typealias VastAdRenderer = @Composable (adViewModel: AdViewModel) -> Unit

/** Replay and CTA controls. */
typealias AdActionButton = @Composable BoxScope.(onClick: () -> Unit) -> Unit

/** The mute control: muted, shown, the rendered button with the type it replaces, and the new mute state on click. */
typealias MuteButton = @Composable BoxScope.(
    isMuted: Boolean,
    isVisible: Boolean,
    onButtonRendered: (Button, Button.ButtonType) -> Unit,
    onClick: (muted: Boolean) -> Unit,
) -> Unit

/**
 * progress is the played fraction that LinearPart computes from position over duration.
 */
typealias ProgressBar = @Composable BoxScope.(progress: Float) -> Unit

/**
 * isPlaying is LinearPart's local state, and onClick flips it.
 */
typealias PlaybackControl = @Composable BoxScope.(isPlaying: Boolean, onClick: () -> Unit) -> Unit

/**
 * LinearPart passes its LinearViewModel here, so the icon comes from the part being played.
 */
typealias VastIcon = @Composable BoxScope.(icon: VastPrivacyIcon) -> Unit

/**
 * The ad's current part with the controls given; a null control is not shown. A linear part plays
 * in the player, with mute, progress, play/pause and the VAST icon over it; replay, CTA and the
 * skip/close button follow the view model's state.
 */
@Composable
internal fun VastRenderer(
    vastAdController: AdViewModel,
    containerModifier: Modifier = Modifier,
    containerBackgroundColor: Color = Color.Black,
    replayButton: AdActionButton? = null,
    muteButton: MuteButton? = null,
    closeButton: CountdownButton? = null,
    skipButton: CountdownButton? = null,
    ctaButton: AdActionButton? = null,
    overrideClicksOnVastRenderer: OverrideVastContainerOnClick? = null,
    progressBar: ProgressBar? = null,
    vastPlaybackControlUI: PlaybackControl? = null,
    vastIcon: VastIcon? = null,
    progressIndicatorColor: Color = Color.White,
) {
    // Each new value from these flows recomposes the renderer.
    val adPart by vastAdController.currentAdPart.collectAsState()
    val canReplay by vastAdController.canReplay.collectAsState()
    val ctaAvailable by vastAdController.ctaAvailable.collectAsState()
    // Box draws its children in call order, so the controls added after LinearPart sit on top of
    // the video.
    Box(containerModifier.background(containerBackgroundColor)) {
        (adPart as? AdViewModel.AdPart.Linear)?.let {
            // Only a Linear part draws a player; while the part is null, only the background and
            // the remaining controls appear.
            LinearPart(
                it, muteButton, progressBar, vastPlaybackControlUI, vastIcon, progressIndicatorColor,
                overrideClicksOnVastRenderer?.overrideLinearOnClick,
            )
        }
        // The view model's flags decide visibility; the slot decides appearance.
        if (canReplay) replayButton?.invoke(this, vastAdController::onReplay)
        if (ctaAvailable) ctaButton?.invoke(this, vastAdController::onCTA)
        // Called last, so the go-next control is drawn above every other layer.
        VastGoNextButton(vastAdController, adPart, skipButton, closeButton)
    }
}

@Composable
private fun BoxScope.LinearPart(
    part: AdViewModel.AdPart.Linear,
    muteButton: MuteButton?,
    progressBar: ProgressBar?,
    playbackControl: PlaybackControl?,
    vastIcon: VastIcon?,
    progressIndicatorColor: Color,
    overrideOnClick: (() -> Unit)?,
) {
    // All per-part state below is keyed on this view model, so a new part starts playing again
    // with progress 0.
    val linearVM = part.viewModel
    // Play and pause live only in this composable and reach the player through VideoPlayer's
    // isPlaying argument.
    var isPlaying by remember(linearVM) { mutableStateOf(true) }
    var progress by remember(linearVM) { mutableFloatStateOf(0f) }
    val isMuted by linearVM.mute.collectAsState()
    VideoPlayer(
        linearVM,
        isPlaying,
        Modifier.matchParentSize().clickable {
            // When an override is present it replaces the click-through entirely; otherwise the
            // click reports a default Position.
            overrideOnClick?.invoke() ?: linearVM.onClickThrough(Position())
        },
    ) {
        // The divisor is at least 1 to avoid dividing by zero: 3000 ms of 12000 gives 0.25, while
        // a duration of 0 divides by 1.
        progress = it.positionMillis.toFloat() / it.durationMillis.coerceAtLeast(1)
        // Every progress update is also passed on to the view model.
        linearVM.onProgress(it)
    }
    if (part.isLoading) {
        // The spinner sits over the player while the part is loading.
        CircularProgressIndicator(Modifier.align(Alignment.Center), progressIndicatorColor)
    }
    // The toggle changes only the local isPlaying; nothing is reported to the view model.
    playbackControl?.invoke(this, isPlaying) { isPlaying = !isPlaying }
    // The mute control is hidden while the part is loading.
    muteButton?.invoke(
        this,
        isMuted,
        !part.isLoading,
        { button, unRendered ->
            linearVM.onButtonRendered(button)
            // A single callback reports both the button now shown and the type it replaced.
            linearVM.onButtonUnRendered(unRendered)
        },
        linearVM::onMuteChange,
    )
    // Receives the fraction computed in the player callback above.
    progressBar?.invoke(this, progress)
    vastIcon?.invoke(this, linearVM)
}

/**
 * The renderer as VastOptions carries it: each control is made in the composition, full size on
 * black.
 */
internal fun defaultVastRenderer(
    replayButton: @Composable () -> AdActionButton?,
    muteButton: @Composable () -> MuteButton?,
    closeButton: @Composable () -> CountdownButton?,
    skipButton: @Composable () -> CountdownButton?,
    ctaButton: @Composable () -> AdActionButton?,
    isAllAreaClickable: OverrideVastContainerOnClick?,
    progressBar: @Composable () -> ProgressBar?,
    vastIcon: @Composable () -> VastIcon?,
): VastAdRenderer = { adViewModel ->
    VastRenderer(
        adViewModel, Modifier.fillMaxSize(), Color.Black, replayButton(), muteButton(), closeButton(),
        skipButton(), ctaButton(), isAllAreaClickable, progressBar(), null, vastIcon(),
    )
}

/**
 * Shared circular icon control; padding is applied before size, so the background and the click
 * area cover only the sized box.
 */
@Composable
private fun BoxScope.ControlIcon(
    alignment: Alignment,
    padding: PaddingValues,
    size: DpSize,
    backgroundColor: Color,
    painter: Painter,
    contentDescription: String,
    imageSize: DpSize,
    tint: Color,
    onClick: () -> Unit,
) = Box(
    Modifier.align(alignment).padding(padding).size(size)
        .background(backgroundColor, DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE).clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
) {
    // The icon is drawn at imageSize inside the larger background.
    Icon(painter, contentDescription, Modifier.size(imageSize), tint)
}

/**
 * Not composable, so every visual value has to be passed in.
 */
fun defaultReplayButton(
    size: DpSize,
    imageSize: DpSize,
    backgroundColor: Color,
    alignment: Alignment,
    padding: PaddingValues,
    foregroundColor: Color,
    defaultImage: Painter,
): AdActionButton = { onClick ->
    ControlIcon(alignment, padding, size, backgroundColor, defaultImage, "Replay", imageSize, foregroundColor, onClick)
}

/**
 * Shows [iconMuted] while muted and [iconUnmuted] otherwise, each in its own colours unless a
 * [foregroundColor] tints them.
 */
@Composable
fun defaultMuteButton(
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    imageSize: DpSize = size * 0.6f,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
    alignment: Alignment = Alignment.TopStart,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    foregroundColor: Color = Color.Unspecified,
    iconMuted: Painter = painterResource(R.drawable.moloco_volume_off),
    iconUnmuted: Painter = painterResource(R.drawable.moloco_volume_on),
): MuteButton = { isMuted, isVisible, onButtonRendered, onClick ->
    if (isVisible) {
        // Keyed on isMuted, so a report goes out each time the mute state flips, not on every
        // recomposition.
        LaunchedEffect(isMuted) {
            // While muted, the visible control is UNMUTE and it replaces MUTE; the reverse holds
            // while unmuted.
            val (shown, hidden) = if (isMuted) Button.ButtonType.UNMUTE to Button.ButtonType.MUTE
            else Button.ButtonType.MUTE to Button.ButtonType.UNMUTE
            onButtonRendered(Button(shown), hidden)
        }
        // A click sends the opposite of the current state, which LinearPart routes to
        // onMuteChange.
        ControlIcon(
            alignment, padding, size, backgroundColor, if (isMuted) iconMuted else iconUnmuted,
            if (isMuted) "Unmute" else "Mute", imageSize, foregroundColor,
        ) { onClick(!isMuted) }
    }
}

/**
 * Draws a horizontal bar as wide as the container, filled to the given progress fraction.
 */
fun defaultProgressBar(alignment: Alignment, padding: PaddingValues, color: Color): ProgressBar = { progress ->
    LinearProgressIndicator(progress, Modifier.align(alignment).padding(padding).fillMaxWidth(), color)
}

/**
 * The VAST ad's privacy icon once its resource is ready; a click opens its link.
 */
fun defaultVastIcon(
    alignment: Alignment = Alignment.BottomStart,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
): VastIcon = { icon ->
    val resource by icon.vastPrivacyIcon.collectAsState()
    resource?.let {
        // Display is reported once per resource value.
        LaunchedEffect(it) { icon.onVastPrivacyIconDisplayed() }
        // The click target matches the default 30 by 30 dp button size after padding.
        val modifier = Modifier.align(alignment).padding(padding).size(DEFAULT_BUTTON_DP_SIZE)
            .clickable(onClick = icon::onVastPrivacyIconClick)
        // An image resource is loaded from its URI with Coil; a web resource embeds its prepared
        // WebView.
        when (it) {
            is PreparedVastResource.Image -> AsyncImage(it.uri, "VAST privacy icon", modifier)
            is PreparedVastResource.Web -> AndroidView({ _ -> it.webView }, modifier)
        }
    }
}

/**
 * A play/pause UI as the renderer's playback control: it gets whether the video plays and the
 * toggle.
 */
fun PlaybackControl.defaultPlaybackControl(): PlaybackControl = this
