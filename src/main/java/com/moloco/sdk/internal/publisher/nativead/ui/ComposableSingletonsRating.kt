/*
 * Holds one composable lambda that stacks the small, medium and base rating composables in a
 * column, each followed by a small spacer.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRating {
    internal val lambda_1: @Composable () -> Unit = {
        Column {
            RatingSmall(
                stars = 3,
                outOf = 5,
                onClick = {},
            )
            SpacerS()
            // Here stars is above outOf (6 against 4), and the Rating below gets -1.
            RatingMedium(
                stars = 6,
                outOf = 4,
                onClick = null,
            )
            SpacerS()
            Rating(
                stars = -1,
                outOf = 6,
                onClick = {},
            )
            SpacerS()
        }
    }
}
