/*
 * Declares the contract between a linear video part and the player and controls that show it. The
 * view model gives the player a video URI and state flows for the start position, mute and skip
 * countdown. Callbacks carry progress, errors, clicks, skips, mute changes and button visibility
 * back to it. LinearController only hands out that view model.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import kotlinx.coroutines.flow.StateFlow

/**
 * A linear (video) part: what the player plays, and what the player and the controls report.
 */
interface LinearViewModel : VastPrivacyIcon {
    val videoUri: String
    /**
     * Nullable: a null value means no start position is given.
     */
    val startFromMillis: StateFlow<ValueWrapper<Long>?>
    val mute: StateFlow<Boolean>

    /**
     * Null when the video can't be skipped; 0 once it can.
     */
    val canSkipAfterSeconds: StateFlow<Int?>
    val hasClickThrough: Boolean
    fun onClickThrough(position: Position)
    fun onSkip()
    fun onButtonRendered(button: Button)
    /**
     * Removal needs only the button type, while rendering reports the full Button with its
     * position and size.
     */
    fun onButtonUnRendered(buttonType: Button.ButtonType)
    fun onMuteChange(muted: Boolean)
    fun onProgress(progress: PlaybackProgress)
    fun onError(message: String?)
    fun onDisplayStarted()
    fun onIsPlaying(isPlaying: Boolean)
}

internal interface LinearController {
    val viewModel: LinearViewModel
}
