/*
 * Lays out a compact native ad inside NativeContainer: an icon on the left, then a column with the
 * title above a row that pairs sponsor text and rating with a call-to-action button. Every asset
 * and click handler comes from one NativeTemplateBaseData. When the optional sponsored or rating
 * fields are null, their composables are skipped. A preview renders sample data.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.CTASmall
import com.moloco.sdk.internal.publisher.nativead.ui.IconImageSmall
import com.moloco.sdk.internal.publisher.nativead.ui.RatingSmall
import com.moloco.sdk.internal.publisher.nativead.ui.SponsorTextSmall
import com.moloco.sdk.internal.publisher.nativead.ui.TitleSmall

/**
 * Start and end inset of the content row, applied on both sides whether or not the sponsored row
 * shows.
 */
private val ContentHorizontalPadding = 14.dp

/**
 * Always used as the bottom inset, but used as the top inset only when the container shows no
 * sponsored row, so content is not pushed down twice.
 */
private val ContentVerticalPadding = 18.dp

/**
 * Gap between the icon and the text column, and again between the sponsor/rating column and the
 * CTA button.
 */
private val AssetHorizontalPadding = 10.dp

/**
 * The caller's modifier goes to NativeContainer, not to the inner Row. Taps on the wider ad go to
 * data.mainLinkOnClick, while each asset carries its own handler.
 */
@Composable
fun NativeSmall(
    modifier: Modifier = Modifier,
    data: NativeTemplateBaseData,
) {

    // The sponsor label is the only thing that sets showSponsoredLabel, so dropping data.sponsored also
    // changes how the container presents the ad. The container's sponsoredRowVisible flag decides the
    // top padding of the content below.
    NativeContainer(
        modifier = modifier,
        showSponsoredLabel = data.sponsored != null,
        privacyOnClick = data.privacyOnClick,
        containerOnClick = data.mainLinkOnClick,
    ) { sponsoredRowVisible ->

        /*
        * ------------------
        * | Icon | Headline + Button
        * ------------------
        */
        Row(
            modifier = Modifier
                .padding(
                    start = ContentHorizontalPadding,
                    top = if (sponsoredRowVisible) 0.dp else ContentVerticalPadding,
                    end = ContentHorizontalPadding,
                    bottom = ContentVerticalPadding,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Row centers it vertically, so a tall text column keeps the icon in the middle rather
            // than at the top.
            IconImageSmall(
                imageUri = data.icon.uri,
                onClick = data.icon.onClick,
            )

            Column(
                modifier = Modifier
                    .padding(start = AssetHorizontalPadding)
            ) {
                TitleSmall(
                    text = data.title.text,
                    onClick = data.title.onClick,
                )

                Row {
                    // weight(1f) lets this column take only the width left after the CTA is
                    // measured, so the button keeps its natural size at the right edge.
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        // If both sponsored and rating are null, this column is empty but still
                        // fills the remaining width.
                        data.sponsored?.let {
                            SponsorTextSmall(
                                text = it.text,
                                onClick = it.onClick,
                            )
                        }

                        data.rating?.let {
                            RatingSmall(
                                stars = it.stars.toInt(),
                                outOf = it.outOf,
                                onClick = it.onClick,
                            )
                        }
                    }

                    // Unlike the other assets, cta.onClick is non-null, so the button always has a
                    // handler.
                    CTASmall(
                        text = data.cta.text,
                        onClick = data.cta.onClick,
                        modifier = Modifier
                            .padding(start = AssetHorizontalPadding)
                    )
                }
            }
        }
    }
}

/**
 * The CTA and main-link handlers are given {} here because the CTA handler cannot be null.
 */
@Preview(showBackground = false)
@Composable
private fun NativeSmallPreview() {
    MaterialTheme {
        NativeSmall(
            data = NativeTemplateBaseData(
                title = NativeTemplateBaseData.TextField(
                    text = "Lorem Ipsum",
                    onClick = null,
                ),
                sponsored = NativeTemplateBaseData.TextField(
                    text = "Sample Sponsor",
                    onClick = null,
                ),
                icon = NativeTemplateBaseData.Image(
                    uri = "https://assets.example/icon.png",
                    onClick = null,
                ),
                rating = NativeTemplateBaseData.Rating(
                    stars = 3.5f,
                    outOf = 5,
                    onClick = null,
                ),
                cta = NativeTemplateBaseData.CTA(
                    text = "Install",
                    onClick = {},
                ),
                privacyOnClick = null,
                mainLinkOnClick = {},
            ),
        )
    }
}
