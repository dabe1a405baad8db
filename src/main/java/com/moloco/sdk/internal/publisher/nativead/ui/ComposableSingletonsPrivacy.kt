package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$PrivacyKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Box(
            modifier = Modifier.background(Color.b.g()),
            contentAlignment = Alignment.a.o(),
        ) {
            Privacy(
                onSetAsset = {},
            );
        };
    };
}
