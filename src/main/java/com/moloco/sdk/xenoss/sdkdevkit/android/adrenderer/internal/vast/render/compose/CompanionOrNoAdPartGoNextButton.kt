/*
 * Draws the go-next countdown button for a companion or empty ad part. It picks one of two button
 * composables supplied by the caller, collects the view model's goNextAction as Compose state, and
 * turns that state into a delay in seconds and two flags. It hands these, with the view model's
 * callbacks, to LifecycleAwareAdCountdownButton.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.LifecycleAwareAdCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

@Composable
internal fun BoxScope.CompanionOrNoAdPartGoNextButton(
    adVM: AdViewModel,
    isLastAdPart: Boolean,
    adSkipCountdownButton: (@Composable BoxScope.(
        seconds: Int,
        isActive: Boolean,
        isCountingDown: Boolean,
        onSkip: () -> Unit,
        onButtonRendered: (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    ) -> Unit)?,
    adCloseCountdownButton: (@Composable BoxScope.(
        seconds: Int,
        isActive: Boolean,
        isCountingDown: Boolean,
        onSkip: () -> Unit,
        onButtonRendered: (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    ) -> Unit)?,
) {
    // The last ad part shows the close button, earlier parts the skip button
    val countdownButton = if (isLastAdPart) adCloseCountdownButton else adSkipCountdownButton

    // With no button for this case nothing is drawn and goNextAction is not collected.
    if (countdownButton != null) {
        val goNextAction = adVM.goNextAction.collectAsState()

        // Only RequiresDelay carries a seconds count. The second flag is false only for
        // NotAvailable, and the third is true only for Available, so RequiresDelay of 5 gives 5,
        // true, false.
        LifecycleAwareAdCountdownButton(
            if (goNextAction.value is AdViewModel.GoNextAction.RequiresDelay) {
                (goNextAction.value as AdViewModel.GoNextAction.RequiresDelay).seconds
            } else {
                0
            },
            goNextAction.value != AdViewModel.GoNextAction.NotAvailable,
            goNextAction.value is AdViewModel.GoNextAction.Available,
            adVM::onGoNextActionDelayPassed,
            adVM::onGoNextAction,
            adVM::onButtonRendered,
            countdownButton,
        )
    }
}
