/*
 * Shows an ad icon loaded asynchronously from a URI with Coil, cropped to fill a fixed square and
 * clipped to rounded corners. Two internal variants fix the size and corner radius, then delegate
 * to one private renderer that applies the clip and the optional click handler.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
private fun IconImage(
    modifier: Modifier = Modifier,
    imageUri: String,
    roundedCornerShape: RoundedCornerShape,
    onClick: (() -> Unit)?
) {
    // Crop scales the image to cover the whole box set by the caller's size and cuts off what
    // overflows, so non-square sources still fill the square.
    AsyncImage(
        imageUri,
        contentDescription = "ad icon",
        modifier = modifier.clip(roundedCornerShape).clickable(onClick),
        contentScale = ContentScale.Crop
    )
}

@Composable
internal fun IconImageMedium(
    modifier: Modifier = Modifier,
    imageUri: String,
    onClick: (() -> Unit)?,
) {
    // Renders at 42 dp with the 5 dp corner shape; the fixed size is appended after the caller's
    // modifier.
    IconImage(
        modifier = modifier.size(42.dp),
        imageUri = imageUri,
        roundedCornerShape = RoundedCornerShapeMedium,
        onClick = onClick,
    )
}

@Composable
internal fun IconImageSmall(
    modifier: Modifier = Modifier,
    imageUri: String,
    onClick: (() -> Unit)?,
) {
    // Renders at 64 dp with the 7 dp corner shape.
    IconImage(
        modifier = modifier.size(64.dp),
        imageUri = imageUri,
        roundedCornerShape = RoundedCornerShapeSmall,
        onClick = onClick,
    )
}

private val RoundedCornerShapeSmall = RoundedCornerShape(7.dp)

private val RoundedCornerShapeMedium = RoundedCornerShape(5.dp)

@Composable
private fun IconImagePreview() {
    MaterialTheme {
        IconImageSmall(
            imageUri = "",
            onClick = null,
        )
    }
}
