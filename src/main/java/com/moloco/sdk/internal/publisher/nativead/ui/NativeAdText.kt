/*
 * Renders all native ad text through one Material Text call, so every preset shares the bundled
 * font, zero letter spacing and ellipsis truncation.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.moloco.sdk.R

/**
 * Text is cut to maxLines, one by default, and ends with an ellipsis. The nullable onClick is
 * passed to the clickable modifier extension.
 */
@Composable
internal fun NativeAdText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = Color.Unspecified,
    maxLines: Int = 1,
    fontWeight: FontWeight? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: (() -> Unit)? = null,
) = Text(
    text = text,
    modifier = modifier.clickable(onClick),
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = NativeAdTextFont,
    overflow = TextOverflow.Ellipsis,
    maxLines = maxLines,
    letterSpacing = 0.sp,
)

/**
 * Font(resId) defaults to normal weight, so this single face is what any requested fontWeight is
 * matched against.
 */
private val NativeAdTextFont =
    FontFamily(
        Font(resId = R.font.inter_regular),
    )
