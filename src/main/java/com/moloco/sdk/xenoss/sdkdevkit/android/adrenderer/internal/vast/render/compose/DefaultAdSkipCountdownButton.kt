/*
 * Builds default pieces of the skip countdown button in Compose. adSkipAfterCountdownIcon makes an
 * icon-button part with the skip drawable and a Skip content description.
 * defaultAdSkipCountdownButton forwards its styling and that part to adCountdownButton, tagging it
 * with the SKIP button type.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_AD_BUTTON_PADDING
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_BUTTON_DP_SIZE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_FONT_SIZE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_COLOR
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Must be composable because its default painter is loaded through painterResource; the other
 * defaults come from shared UI constants, and the content description is always Skip.
 */
@Composable
fun adSkipAfterCountdownIcon(
    painter: Painter = painterResource(id = R.drawable.ic_round_skip_next_24),
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    shape: Shape = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
): CountdownButtonPart = CountdownButtonPart.IconButton(
    painter = painter,
    contentDescription = "Skip",
    size = size,
    shape = shape,
    backgroundColor = backgroundColor,
)

/**
 * The default color is read from MaterialTheme, so the surrounding theme decides it. part defaults
 * to the skip icon above, and onClick, null by default, is passed to adCountdownButton as given.
 */
@Composable
fun defaultAdSkipCountdownButton(
    alignment: Alignment = Alignment.Center,
    values: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    fontSize: TextUnit = DEFAULT_FONT_SIZE,
    enabled: Boolean = true,
    part: CountdownButtonPart = adSkipAfterCountdownIcon(),
    onClick: (() -> Unit)? = null,
) = adCountdownButton(
    alignment = alignment,
    values = values,
    color = color,
    size = size,
    fontSize = fontSize,
    enabled = enabled,
    part = part,
    buttonType = CustomUserEventBuilderService.UserInteraction.Button.ButtonType.SKIP,
    onClick = onClick,
)
