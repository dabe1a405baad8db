/*
 * Draws a row of star icons: the first `stars` positions are gold and the rest grey. The row's
 * height, set by the caller's modifier, sets the star size. RatingMedium and RatingSmall fix that
 * height and delegate to Rating, which loops over positions and asks Star for each icon.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.moloco.sdk.R

private val StarFillColor = Color(0xFFFFC700)
private val StarNonFillColor = Color(0xFFD9D9D9)
// stars can be from 0 to outof inclusive
// stars should be less than equal to outof
@Suppress("FunctionName")
@Composable
internal fun Rating(modifier: Modifier = Modifier, stars: Int, outOf: Int, onClick: (() -> Unit)?) {

    Row(
        modifier = modifier.clickable(onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With outOf 0 or less the range is empty and nothing is drawn. A stars value above outOf
        // fills every star. Example: stars 3, outOf 5 gives three gold stars then two grey.
        for(s in 1..outOf) {
            val spacerSize = 1.dp

            Star(Modifier.fillMaxHeight().aspectRatio(1f), fill = s <= stars)

            // Gaps go only between stars, so the row is outOf times the height plus (outOf−1) dp
            // wide. For 5 stars at 12 dp that is 64 dp.
            if (s != outOf) {
                Spacer(Modifier.width(spacerSize))
            }
        }
    }
}

@Composable
fun RatingMedium(modifier: Modifier = Modifier, stars: Int, outOf: Int, onClick: (() -> Unit)?) {
    // The height applies to each star, which is as wide as it is high.
    Rating(modifier.height(12.dp), stars, outOf, onClick)
}

@Composable
fun RatingSmall(modifier: Modifier = Modifier, stars: Int, outOf: Int, onClick: (() -> Unit)?) {
    // At 15 dp, this variant's stars are taller than RatingMedium's 12 dp.
    Rating(modifier.height(15.dp), stars, outOf, onClick)
}

@Composable
private fun Star(modifier: Modifier = Modifier, fill: Boolean) {
    Icon(painterResource(id = R.drawable.moloco_star),
        contentDescription = "rating star",
        modifier = modifier,
        tint = if (fill) StarFillColor  else StarNonFillColor)
}

@Composable
internal fun SpacerS() {
    Spacer(Modifier.size(80.dp))
}

@Preview(showBackground = true)
@Composable
private fun StarPreview() {
    MaterialTheme {
        Star(Modifier, true)
    }
}
