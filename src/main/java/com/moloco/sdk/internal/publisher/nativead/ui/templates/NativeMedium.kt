/*
 * Lays out the medium native ad template in Compose. A NativeContainer built from the shared base
 * data wraps a header row, then a slot the caller fills, then the call-to-action. The header row
 * holds the icon, the title, the optional sponsor text and the optional rating. Whether sponsored
 * is null decides if the container shows its label, and the flag the container hands back sets the
 * header's top padding.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData.Rating
import com.moloco.sdk.internal.publisher.nativead.ui.CTAMedium
import com.moloco.sdk.internal.publisher.nativead.ui.IconImageMedium
import com.moloco.sdk.internal.publisher.nativead.ui.RatingMedium
import com.moloco.sdk.internal.publisher.nativead.ui.SponsorTextMedium
import com.moloco.sdk.internal.publisher.nativead.ui.TitleMedium

/**
 * Shared with NativeMediumVideo so the video area's left and right edges line up with the header
 * row.
 */
val NativeMediumContentHorizontalPadding = 19.dp

@Composable
fun NativeMedium(
    modifier: Modifier = Modifier,
    data: NativeTemplateBaseData,
    content: @Composable ColumnScope.() -> Unit
) {
    // Passes in the privacy and main link callbacks. The trailing lambda gets hasSponsored from
    // the container, and it drops the header's top padding from 16 dp to 0 when that flag is set.
    NativeContainer(
        modifier = modifier,
        showSponsoredLabel = data.sponsored != null,
        privacyOnClick = data.privacyOnClick,
        containerOnClick = data.mainLinkOnClick
    ) { hasSponsored ->
        Row(
            modifier = Modifier.padding(
                start = NativeMediumContentHorizontalPadding,
                top = if (hasSponsored) 0.dp else 16.dp,
                end = NativeMediumContentHorizontalPadding,
                bottom = 0.dp
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon sits at the start of the row and is centred vertically against the text
            // column by the row's alignment.
            IconImageMedium(imageUri = data.icon.uri, onClick = data.icon.onClick)

            // The 8 dp start padding is the only gap between the icon and the text.
            Column(
                modifier = Modifier.padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TitleMedium(text = data.title.text, onClick = data.title.onClick)
                // When sponsored is null the sponsor line is left out entirely rather than drawn
                // empty.
                data.sponsored?.let {
                    SponsorTextMedium(text = it.text, onClick = it.onClick)
                }
                data.rating?.let {
                    // toInt truncates, so 2.3 stars shows as 2 and 3.5 as 3, while outOf passes
                    // through unchanged.
                    RatingMedium(
                        stars = it.stars.toInt(),
                        outOf = it.outOf,
                        onClick = it.onClick,
                    )
                }
            }
        }

        // Runs with the container's ColumnScope as receiver, so callers can use weight and other
        // column modifiers, as NativeMediumVideo does.
        content()

        // Emitted after the slot, so the call-to-action is always the last element.
        CTAMedium(text = data.cta.text, onClick = data.cta.onClick)
    }
}

// region - Preview
@Composable
private fun NativeMediumPreview() {
    MaterialTheme {
        // Sample data with an empty icon uri and null callbacks, except for the CTA's empty
        // lambda.
        NativeMedium(
            modifier = Modifier,
            data = NativeTemplateBaseData(
                title = NativeTemplateBaseData.TextField(
                    "This Can Sleep 12, Seats 8, and Has a \"Dead Rise’ Hull – Here Is The $65,500 Rodman 41",
                    null
                ),
                sponsored = NativeTemplateBaseData.TextField("Sponsored Sponsored Sponsored.", null),
                icon = NativeTemplateBaseData.Image(uri = Uri.EMPTY.toString(), onClick = null),
                rating = NativeTemplateBaseData.Rating(stars = 2.3f, outOf = Rating.defaultOutOf, onClick = null),
                cta = NativeTemplateBaseData.CTA(text = "+", onClick = {}),
                privacyOnClick = null,
                mainLinkOnClick = null
            )
        ) {}
    }
}
// endregion - Preview
