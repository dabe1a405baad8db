package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$RatingKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Column {
            RatingSmall(
                rating = 3,
                maxRating = 5,
                onSetAsset = {},
            );
            SpacerS();
            // A rating above its maximum is passed here, and a negative rating below, so those
            // bounds are shown alongside the normal 3 of 5.
            RatingMedium(
                rating = 6,
                maxRating = 4,
                onSetAsset = null,
            );
            SpacerS();
            Rating(
                rating = -1,
                maxRating = 6,
                onSetAsset = {},
            );
            SpacerS();
        };
    };
}
