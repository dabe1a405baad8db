/*
 * Builds the mute toggle for native video ads by configuring the shared default mute button from
 * the VAST renderer with this SDK's own icons.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Returns a composable lambda that must be invoked with a BoxScope receiver. Its two Booleans and
 * both callbacks pass through to defaultMuteButton. The button sits in the top-start corner on a
 * transparent background and switches between the volume-off and volume-up drawables.
 */
@Composable
internal fun nativeVideoMuteButton(): @Composable (BoxScope.(Boolean, Boolean, userInteractionCallback: (CustomUserEventBuilderService.UserInteraction.Button, CustomUserEventBuilderService.UserInteraction.Button.ButtonType) -> Unit, onClick: (Boolean) -> Unit) -> Unit) =
    defaultMuteButton(
        alignment = Alignment.TopStart,
        backgroundColor = Color.Transparent,
        iconMuted =
            painterResource(
                id = R.drawable.moloco_twotone_volume_off_24,
            ),
        iconUnmuted =
            painterResource(
                id = R.drawable.moloco_twotone_volume_up_24,
            ),
    )
