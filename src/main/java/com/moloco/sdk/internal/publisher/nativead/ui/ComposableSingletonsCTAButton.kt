/*
 * Holds one composable lambda that stacks the small and medium call-to-action buttons in a column,
 * both showing the same label.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCTAButton {
    internal val lambda_1: @Composable () -> Unit = {
        Column {
            CTASmall(
                text = "Download Now",
                onClick = { TODO() },
            )
            // A fixed 10 dp gap separates the two buttons.
            Spacer(Modifier.height(10.dp))
            CTAMedium(
                text = "Download Now",
                onClick = {},
            )
        }
    }
}
