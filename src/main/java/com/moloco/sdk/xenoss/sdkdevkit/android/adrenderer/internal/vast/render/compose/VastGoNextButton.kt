/*
 * Chooses which go-next button to draw for the current VAST ad part. A linear part delegates to
 * LinearGoNextButton with its own view model and last-part flag. Any other part, or no part at
 * all, goes to CompanionOrNoAdPartGoNextButton with the ad-level view model. Both paths receive
 * the same skip and close slots unchanged.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Either slot may be null. On the linear path, a null slot for the chosen case means no button is
 * drawn, because LinearGoNextButton renders only a non-null slot.
 */
@Composable
internal fun BoxScope.VastGoNextButton(
    adViewModel: AdViewModel,
    currentAdPart: AdViewModel.AdPart?,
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
    // Render LinearGoNextButton when adPart is Linear
    if (currentAdPart is AdViewModel.AdPart.Linear) {
        // A linear part gets only its own button; the companion call below runs for other parts.
        LinearGoNextButton(
            linearVM = currentAdPart.viewModel,
            isLastAdPart = currentAdPart.isLastAdPart,
            adSkipCountdownButton = adSkipCountdownButton,
            adCloseCountdownButton = adCloseCountdownButton,
        )
    } else {
        // Without an ad part, treat it as the last one
        CompanionOrNoAdPartGoNextButton(
            adViewModel,
            currentAdPart?.isLastAdPart ?: true,
            adSkipCountdownButton,
            adCloseCountdownButton,
        )
    }
}
