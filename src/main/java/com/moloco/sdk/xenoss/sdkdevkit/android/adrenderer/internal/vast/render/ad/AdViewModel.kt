package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import kotlinx.coroutines.flow.StateFlow

/**
 * The state a VAST ad shows and the actions its controls call.
 */
interface AdViewModel {
    val canReplay: StateFlow<Boolean>
    val ctaAvailable: StateFlow<Boolean>
    fun onReplay()
    fun onCTA()

    /**
     * The part on screen; null before it starts and after it ends.
     */
    val currentAdPart: StateFlow<AdPart?>
    /**
     * RequiresDelay counts down before going next, NotAvailable shows no way forward, and
     * Available allows it now.
     */
    val goNextAction: StateFlow<GoNextAction?>
    fun onButtonRendered(button: Button)
    fun onButtonUnRendered(buttonType: Button.ButtonType)
    fun onGoNextAction()
    /**
     * Called by the countdown button when its delay runs out.
     */
    fun onGoNextActionDelayPassed()

    sealed class AdPart(val isLastAdPart: Boolean) {
        // While isLoading is true the renderer shows a spinner and hides the mute button.
        class Linear(val viewModel: LinearViewModel, val isLoading: Boolean, isLastAdPart: Boolean = true) : AdPart(isLastAdPart)
    }

    sealed class GoNextAction {
        class RequiresDelay(val seconds: Int) : GoNextAction()
        object NotAvailable : GoNextAction()
        object Available : GoNextAction()
    }
}
