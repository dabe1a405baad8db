/*
 * Styled text presets for native ad layouts. Each one fixes a color, size and weight, then hands
 * the rest to NativeAdText, which adds the shared font, single-line ellipsis and optional click
 * handling.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.moloco.sdk.R

/**
 * The label text comes from a string resource. It is drawn in light grey at 8 sp with normal
 * weight, and it takes no click handler.
 */
@Composable
internal fun SponsorLabel(modifier: Modifier = Modifier) =
    NativeAdText(
        modifier = modifier,
        text = stringResource(id = R.string.moloco_sponsored),
        color = Color(0xFF969696),
        fontSize = 8.sp,
        fontWeight = SponsorTextWeight,
    )

/**
 * Uses the same color and weight as SponsorTextSmall. Only the size differs: 10 sp here and 12 sp
 * there.
 */
@Composable
internal fun SponsorTextMedium(modifier: Modifier = Modifier, text: String, onClick: (() -> Unit)? = null) =
    NativeAdText(
        modifier = modifier,
        text = text,
        color = TitleColor,
        fontSize = 10.sp,
        fontWeight = SponsorTextWeight,
        onClick = onClick,
    )

@Composable
internal fun SponsorTextSmall(modifier: Modifier = Modifier, text: String, onClick: (() -> Unit)? = null) =
    NativeAdText(
        modifier = modifier,
        text = text,
        color = TitleColor,
        fontSize = 12.sp,
        fontWeight = SponsorTextWeight,
        onClick = onClick,
    )

/**
 * Both title presets use medium weight. This one is 12 sp, and TitleSmall is 15 sp.
 */
@Composable
internal fun TitleMedium(modifier: Modifier = Modifier, text: String, onClick: (() -> Unit)? = null) =
    NativeAdText(
        modifier = modifier,
        text = text,
        color = TitleColor,
        fontSize = 12.sp,
        fontWeight = TitleFontWeight,
        onClick = onClick,
    )

@Composable
internal fun TitleSmall(modifier: Modifier = Modifier, text: String, onClick: (() -> Unit)? = null) =
    NativeAdText(
        modifier = modifier,
        text = text,
        color = TitleColor,
        fontSize = 15.sp,
        fontWeight = TitleFontWeight,
        onClick = onClick,
    )

/**
 * The four presets that take caller text share this color, while the sponsor label uses its own
 * lighter grey.
 */
private val TitleColor = Color(0xFF505050)
private val TitleFontWeight = FontWeight.Medium
private val SponsorTextWeight = FontWeight.Normal
