/*
 * Wraps a native ad template in a white, clickable column and, when needed, draws a 20 dp row
 * above the template with a sponsor label at the start and a privacy control at the end. Whether
 * that row shows is worked out once, from the label flag and from whether a privacy callback
 * exists. That same boolean is then passed to the content lambda so the template can adapt its
 * layout. The preview renders the medium image template inside the container.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.moloco.sdk.internal.publisher.nativead.ui.Privacy
import com.moloco.sdk.internal.publisher.nativead.ui.SponsorLabel
import com.moloco.sdk.internal.publisher.nativead.ui.clickable

private val NativeBannerBackground = Color.White

@Composable
internal fun NativeContainer(
    modifier: Modifier = Modifier,
    showSponsoredLabel: Boolean,
    privacyOnClick: (() -> Unit)?,
    containerOnClick: (() -> Unit)?,
    content: @Composable ColumnScope.(sponsoredRowVisible: Boolean) -> Unit,
) {
    // IntrinsicSize.Max makes the column as wide as its widest child's maximum intrinsic width
    // instead of the full available width.
    Column(
        modifier = modifier
            .background(color = NativeBannerBackground)
            .clickable(onClick = containerOnClick)
            .width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Example: showSponsoredLabel false with a non-null privacyOnClick gives true, so the row
        // shows with only the privacy control.
        val sponsoredRowVisible = showSponsoredLabel || (privacyOnClick != null)
        // The Sponsored row is displayed if need to display sponsored text or privacy text
        if (sponsoredRowVisible) {
            Row(
                modifier = Modifier.height(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (showSponsoredLabel) {
                    SponsorLabel(Modifier.padding(top = 1.dp, start = 1.dp))
                }
                // With weight 1 the spacer takes the row's free space and pushes Privacy to the
                // end, while a lone SponsorLabel stays at the start.
                if (privacyOnClick != null) {
                    Spacer(Modifier.weight(1F))
                    Privacy(onClick = privacyOnClick)
                }
            }
        }
        // Called after the row so the template sits below it, and the flag tells the template
        // whether those 20 dp are taken.
        content(sponsoredRowVisible)
    }
}

/**
 * Both the sponsor label flag and the privacy callback are set, so the sponsored row is shown.
 */
@Preview(showBackground = true)
@Composable
private fun NativeContainerPreview() {
    MaterialTheme {
        NativeContainer(
            showSponsoredLabel = true,
            privacyOnClick = {},
            containerOnClick = {},
        ) {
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
}
