/*
 * Draws the native ad call-to-action button in two sizes. CTASmall and CTAMedium differ only in
 * their size modifier, shape and font size. Both delegate to the private CTA, which draws a
 * Material Button with a blue background, white content and a single line of text.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.moloco.sdk.internal.molocoBlue

/**
 * The small variant has slightly rounded corners, while the medium one uses square corners.
 */
private val CTASmallShape = RoundedCornerShape(3.dp)

private val CTASmallFontSize = 10.sp

private val CTAMediumShape = RectangleShape

private val CTAMediumFontSize = 12.sp

/**
 * The CTA button's content padding: 10dp horizontal.
 */
private val CTAContentPadding = PaddingValues(horizontal = 10.dp)

@Composable
internal fun CTASmall(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit
) {
    // The fixed 94 by 30 dp size is chained after the caller's modifier.
    CTA(
        modifier = modifier.size(width = 94.dp, height = 30.dp),
        shape = CTASmallShape,
        fontSize = CTASmallFontSize,
        text = text,
        onClick = onClick,
    )
}

@Composable
internal fun CTAMedium(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit
) {
    // Spans the available width at a fixed height of 33 dp.
    CTA(
        modifier = modifier.fillMaxWidth().height(33.dp),
        shape = CTAMediumShape,
        fontSize = CTAMediumFontSize,
        text = text,
        onClick = onClick,
    )
}

/**
 * IDE preview showing both variants with placeholder text.
 */
@Preview
@Composable
private fun CTAPreview() {
    MaterialTheme {
        CTASmall(text = "text", onClick = {})
        CTAMedium(text = "text", onClick = {})
    }
}

@Composable
private fun CTA(
    modifier: Modifier = Modifier,
    shape: Shape,
    fontSize: TextUnit,
    text: String,
    onClick: () -> Unit
) {
    Button(
        modifier = modifier,
        onClick = onClick,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = molocoBlue,
            contentColor = Color.White
        ),
        contentPadding = CTAContentPadding
    ) {
        // maxLines 1 keeps the label on one line inside the fixed button heights.
        NativeAdText(
            text = text,
            maxLines = 1,
            fontWeight = FontWeight.Medium,
            fontSize = fontSize,
        )
    }
}
