/*
 * Attaches a click handler only when one is given, and a null handler leaves the modifier
 * unchanged so the element stays non-clickable.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

internal fun Modifier.clickable(
    onClick: (() -> Unit)?
): Modifier = if (onClick != null) this.clickable(onClick = onClick) else this
