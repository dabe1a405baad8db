/*
 * Builds the medium native template variant whose body is a main image loaded asynchronously from
 * a URI by Coil's AsyncImage. That image is passed as the trailing content lambda to NativeMedium,
 * along with the same data object that supplies the template's shared fields. A preview renders it
 * with sample values.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.moloco.sdk.internal.publisher.nativead.ui.clickable

@Composable
internal fun NativeMediumImage(modifier: Modifier = Modifier, data: NativeMediumImageData) {
    NativeMedium(modifier = modifier, data = data) {
        val mainImage = data.mainImage
        // FillBounds stretches the image to fill its padded box and ignores the image's aspect
        // ratio. weight(1F) lets the image take the space its siblings leave in the enclosing
        // layout, and fillMaxWidth spans that width.
        AsyncImage(
            model = mainImage.uri,
            contentDescription = "main image",
            modifier = Modifier
                .padding(
                    horizontal = NativeMediumContentHorizontalPadding,
                    vertical = 11.dp,
                )
                .weight(1F)
                .fillMaxWidth()
                .clickable(onClick = mainImage.onClick),
            contentScale = ContentScale.FillBounds,
        )
    }
}

/**
 * Preview with no rating and with sponsored text, a privacy callback and a main link callback all
 * set.
 */
@Preview(showBackground = true)
@Composable
private fun NativeMediumImagePreview() {
    MaterialTheme {
        NativeMediumImage(
            data = NativeMediumImageData(
                title = NativeTemplateBaseData.TextField("Sample App"),
                sponsored = NativeTemplateBaseData.TextField("Sponsored"),
                icon = NativeTemplateBaseData.Image(
                    uri = "https://images.example/icon.png",
                    onClick = {},
                ),
                cta = NativeTemplateBaseData.CTA(text = "Install Sample App", onClick = {}),
                mainImage = NativeTemplateBaseData.Image(
                    uri = "https://images.example/main.png",
                    onClick = {},
                ),
                mainLinkOnClick = {},
                privacyOnClick = {},
                rating = null,
            )
        )
    }
}
