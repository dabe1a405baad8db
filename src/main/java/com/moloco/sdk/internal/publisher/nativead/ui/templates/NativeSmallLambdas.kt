/*
 * Renders NativeSmall in a 320 by 100 dp box, wider and much shorter than the 300 by 250 dp medium
 * forms, from fully filled base data with empty click callbacks.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Takes no content slot, unlike NativeMedium; the rating is 4 stars out of 5, and each field's
 * onClick does nothing.
 */
private val lambda1: @Composable () -> Unit = {
    NativeSmall(
        modifier = Modifier.size(320.dp, 100.dp),
        data = NativeTemplateBaseData(
            title = NativeTemplateBaseData.TextField(text = "Bubble Pop! Puzzle Game Legend", onClick = {}),
            sponsored = NativeTemplateBaseData.TextField(text = "Example Studio", onClick = {}),
            icon = NativeTemplateBaseData.Image(
                uri = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s",
                onClick = {}
            ),
            rating = NativeTemplateBaseData.Rating(stars = 4f, outOf = 5, onClick = {}),
            cta = NativeTemplateBaseData.CTA(text = "Download Now", onClick = {}),
            privacyOnClick = {},
            mainLinkOnClick = {}
        )
    )
}
