/*
 * Builds the call-to-action button that the renderer's ad player draws. It is a Compose Material
 * button placed by the given alignment and padding and coloured from the bid's settings. It holds
 * an optional icon followed by a label.
 */
package com.moloco.sdk.internal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.AdActionButton

/**
 * A fully opaque colour, because the top byte of the ARGB value is FF.
 */
val molocoBlue = Color(0xFF1A5CFF)

/**
 * The player's CTA: [text] (or "Install" when the model has none) after the optional image.
 */
fun molocoCTAButton(
    alignment: Alignment,
    padding: PaddingValues,
    text: String?,
    foregroundColor: Color,
    backgroundColor: Color,
    imageUrl: String?,
): AdActionButton = { onClick ->
    Button(
        onClick,
        Modifier.align(alignment).padding(padding),
        colors = ButtonDefaults.buttonColors(backgroundColor, foregroundColor),
    ) {
        // Centres the icon and the label vertically, so the 20dp icon lines up with text of any
        // height.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The padding is applied after the size, so it sits inside the 20dp box: the image
            // gets a 16dp wide area, with 4dp of space before the label.
            imageUrl?.let { AsyncImage(it, null, Modifier.size(20.dp).padding(end = 4.dp)) }
            Text(text ?: "Install")
        }
    }
}
