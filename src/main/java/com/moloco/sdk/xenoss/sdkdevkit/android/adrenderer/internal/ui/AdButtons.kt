/*
 * Builds the Compose countdown controls that let a user skip or close an ad. adCountdownButton
 * produces a CountdownButton lambda that shows seconds and then an icon.
 * LifecycleAwareAdCountdownButton owns the seconds-left state, ticks only while the lifecycle is
 * resumed, and calls onDelayPassed at zero. The caller is expected to answer by setting canGoNext,
 * after which the button shows its icon and reports itself rendered. defaultAdWebViewRenderer
 * wires these pieces together for web-view ads with its own local canClose flag.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import kotlinx.coroutines.delay

/**
 * These shared defaults are also imported by the VAST renderer.
 */
val DEFAULT_AD_BUTTON_PADDING = 12.dp
val DEFAULT_BUTTON_DP_SIZE = DpSize(30.dp, 30.dp)
val DEFAULT_FONT_SIZE = 15.sp
val DEFAULT_ICON_BUTTON_BACKGROUND_COLOR = Color.Black.copy(alpha = 0.5f)
val DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE: Shape = CircleShape

/**
 * A skip or close control: seconds left, whether going next is possible, whether the countdown
 * shows, the go-next action and the report of the rendered button.
 */
typealias CountdownButton = @Composable BoxScope.(
    seconds: Int,
    canGoNext: Boolean,
    showCountdown: Boolean,
    onClick: () -> Unit,
    onButtonRendered: (Button) -> Unit,
) -> Unit

/**
 * What a countdown button shows once going next is possible.
 */
sealed class CountdownButtonPart {
    /**
     * It is the only subclass, and the when on part in adCountdownButton handles just this case.
     */
    class IconButton(
        val painter: Painter,
        val contentDescription: String,
        val size: DpSize,
        val shape: Shape,
        val backgroundColor: Color,
    ) : CountdownButtonPart()
}

@Composable
fun GenericIconButton(painter: Painter, onClick: () -> Unit, contentDescription: String?, tint: Color) {
    // The click area is exactly the fixed 30 by 30 dp icon.
    Icon(painter, contentDescription, Modifier.size(DEFAULT_BUTTON_DP_SIZE).clickable(onClick = onClick), tint)
}

/**
 * Counts down in [color] text until going next is possible, then shows [part]. The control takes
 * clicks during the countdown only when [enabled]; [onClick] replaces the go-next action if given.
 */
fun adCountdownButton(
    alignment: Alignment,
    values: PaddingValues,
    color: Color,
    size: DpSize,
    fontSize: TextUnit,
    enabled: Boolean,
    part: CountdownButtonPart,
    buttonType: Button.ButtonType,
    onClick: (() -> Unit)?,
): CountdownButton = { seconds, canGoNext, showCountdown, onGoNext, onButtonRendered ->
    if (canGoNext || showCountdown) {
        // Clicks work once going next is possible, or during the countdown when enabled is true; a
        // non-null onClick replaces onGoNext in both phases.
        Box(
            Modifier.align(alignment).padding(values).size(size)
                .clickable(enabled = canGoNext || enabled, onClick = onClick ?: onGoNext),
            contentAlignment = Alignment.Center,
        ) {
            if (canGoNext) {
                // Keyed on buttonType, so the rendered report runs once when the icon appears, not
                // on every recomposition.
                LaunchedEffect(buttonType) { onButtonRendered(Button(buttonType)) }
                when (part) {
                    is CountdownButtonPart.IconButton -> Icon(
                        part.painter,
                        part.contentDescription,
                        Modifier.size(part.size).background(part.backgroundColor, part.shape),
                        color,
                    )
                }
            } else {
                // Shows the seconds value exactly as received, which
                // LifecycleAwareAdCountdownButton passes as the count left.
                Text("$seconds", color = color, fontSize = fontSize)
            }
        }
    }
}

/**
 * Counts [seconds] down while the screen is resumed, calls [onDelayPassed] at zero, and draws
 * [button] while [isActive].
 */
@Composable
fun BoxScope.LifecycleAwareAdCountdownButton(
    seconds: Int,
    isActive: Boolean,
    canGoNext: Boolean,
    onDelayPassed: () -> Unit,
    onClick: () -> Unit,
    onButtonRendered: (Button) -> Unit,
    button: CountdownButton,
) {
    // Returning here drops the remembered count, so when isActive turns true again the countdown
    // restarts from seconds.
    if (!isActive) return
    // Keyed on seconds, so a new delay value resets the count.
    var left by remember(seconds) { mutableIntStateOf(seconds) }
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // A move below RESUMED changes this key and cancels the running effect; left keeps its value,
    // so with seconds 5 and a pause after two ticks the count resumes at 3.
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    LaunchedEffect(seconds, resumed) {
        // Nothing ticks, and onDelayPassed is not called, while paused or once going next is
        // already possible.
        if (!resumed || canGoNext) return@LaunchedEffect
        while (left > 0) {
            // The decrement happens only after a full second; if the effect is cancelled mid-wait,
            // that partial second is lost and the next run waits a full second again.
            delay(1000)
            left--
        }
        // Also runs right away when seconds is 0 or below, since the loop body never executes.
        onDelayPassed()
    }
    // showCountdown becomes false at zero, so the button draws nothing until the caller sets
    // canGoNext.
    button(left, canGoNext, left > 0, onClick, onButtonRendered)
}

/**
 * Composable only because its default painter is read with painterResource.
 */
@Composable
fun adCloseAfterCountdownIcon(
    painter: Painter = painterResource(R.drawable.moloco_close),
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    shape: Shape = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
): CountdownButtonPart = CountdownButtonPart.IconButton(painter, "Close", size, shape, backgroundColor)

/**
 * Preset close control at the top end, in the theme's primary colour, reporting the CLOSE button
 * type.
 */
@Composable
fun defaultAdCloseCountdownButton(
    alignment: Alignment = Alignment.TopEnd,
    values: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    fontSize: TextUnit = DEFAULT_FONT_SIZE,
    enabled: Boolean = true,
    part: CountdownButtonPart = adCloseAfterCountdownIcon(),
    onClick: (() -> Unit)? = null,
) = adCountdownButton(alignment, values, color, size, fontSize, enabled, part, Button.ButtonType.CLOSE, onClick)

/**
 * Renders a web-view ad: the ad's view full size, and the close button once [closeButton] gives one
 * (banners give none).
 */
typealias AdWebViewRenderer = @Composable (adView: View, closeDelaySeconds: Int, onClose: () -> Unit) -> Unit

/**
 * closeButton is invoked during composition, so a null result leaves only the ad view.
 */
fun defaultAdWebViewRenderer(
    closeButton: @Composable () -> CountdownButton?,
): AdWebViewRenderer = { adView, closeDelaySeconds, onClose ->
    Box(Modifier.fillMaxSize()) {
        // The factory returns the same adView each time, so the view created outside Compose is
        // embedded as is.
        AndroidView({ adView }, Modifier.fillMaxSize())
        closeButton()?.let { button ->
            var canClose by remember { mutableStateOf(closeDelaySeconds <= 0) }
            // Always active; rendered reports are discarded, and a click once closing is possible
            // calls onClose.
            LifecycleAwareAdCountdownButton(closeDelaySeconds, true, canClose, { canClose = true }, onClose, {}, button)
        }
    }
}
