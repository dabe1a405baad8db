/*
 * Holds one composable lambda that places the Privacy composable at the centre of a white Box,
 * with a no-op click handler.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsPrivacy {
    internal val lambda_1: @Composable () -> Unit = {
        Box(
            modifier = Modifier.background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // Privacy is drawn over the white background set on the enclosing Box.
            Privacy(
                onClick = {},
            )
        }
    }
}
