/*
 * Shows a countdown button for a linear ad part: the close slot on the last part, the skip slot
 * otherwise. The seconds left come from the view model's canSkipAfterSeconds flow, and presses and
 * render notices go back to that same view model.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

@Composable
internal fun BoxScope.LinearGoNextButton(
    linearVM: LinearViewModel,
    isLastAdPart: Boolean,
    adSkipCountdownButton: (@Composable BoxScope.(
        skipOffset: Int,
        canSkip: Boolean,
        showSkipCountdown: Boolean,
        onSkip: () -> Unit,
        onButtonRendered: (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    ) -> Unit)?,
    adCloseCountdownButton: (@Composable BoxScope.(
        skipOffset: Int,
        canSkip: Boolean,
        showSkipCountdown: Boolean,
        onSkip: () -> Unit,
        onButtonRendered: (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    ) -> Unit)?,
) {
    val button: (@Composable BoxScope.(
        skipOffset: Int,
        canSkip: Boolean,
        showSkipCountdown: Boolean,
        onSkip: () -> Unit,
        onButtonRendered: (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    ) -> Unit)? = if (isLastAdPart) {
        adCloseCountdownButton
    } else {
        adSkipCountdownButton
    }

    // When the chosen slot is null, nothing is drawn and the flow is never collected.
    button?.let { btn ->
        val canSkipAfterSeconds by linearVM.canSkipAfterSeconds.collectAsState()

        // All three flags come from one value. Null gives (0, false, false), 5 gives (5, false,
        // true) and 0 gives (0, true, true), so skipping is enabled only at exactly zero.
        btn(
            canSkipAfterSeconds ?: 0,
            canSkipAfterSeconds == 0,
            canSkipAfterSeconds != null,
            { linearVM.onSkip() },
            { button: CustomUserEventBuilderService.UserInteraction.Button ->
                linearVM.onButtonRendered(button)
            },
        )
    }
}
