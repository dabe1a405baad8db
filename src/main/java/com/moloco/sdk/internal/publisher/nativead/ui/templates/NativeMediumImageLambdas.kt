package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fills every field of NativeMediumImageData at a fixed 300 by 250 dp. The remote image and icon
 * sources mean the preview depends on network loading. All click callbacks are empty,
 * so nothing is reported.
 */
private val lambda1: @Composable () -> Unit = {
    NativeMediumImage(
        modifier = Modifier.size(300.dp, 250.dp),
        data = NativeMediumImageData(
            icon = NativeTemplateBaseData.Image(
                uri = "https://cdn.pixabay.com/photo/2018/04/22/12/27/butterfly-3340921_1280.png",
                onClick = {}
            ),
            title = NativeTemplateBaseData.TextField("Bubble Pop! Puzzle Game Legend", onClick = {}),
            sponsored = NativeTemplateBaseData.TextField("Example Studio", onClick = {}),
            mainImage = NativeTemplateBaseData.Image(
                uri = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s",
                onClick = {}
            ),
            rating = NativeTemplateBaseData.Rating(4f, 5, onClick = {}),
            cta = NativeTemplateBaseData.CTA("Download Now", onClick = {}),
            privacyOnClick = {},
            mainLinkOnClick = {}
        )
    )
}
