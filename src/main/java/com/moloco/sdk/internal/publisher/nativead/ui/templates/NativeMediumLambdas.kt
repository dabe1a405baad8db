/*
 * Renders NativeMedium at 300 by 250 dp from one fully filled NativeTemplateBaseData and a single
 * Text in its content slot, with every click callback empty so taps have no effect.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Unlike the medium image and video forms, this one takes the base data type plus a separate
 * content lambda, here holding just the word content.
 */
private val lambda2: @Composable () -> Unit = {
    NativeMedium(
        modifier = Modifier.size(300.dp, 250.dp),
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
        ),
        content = {
            Text(text = "content")
        }
    )
}
