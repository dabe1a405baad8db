/*
 * Draws a transparent overlay the size of the video that sends every tap to onClick and shows a
 * centered white play icon only while isPlaying is false. The caller owns isPlaying and must
 * update it for the icon to change.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Overlay over the video: the whole area toggles playback, a play icon shows while paused
val NativeVideoPlaybackControlUI: @Composable BoxScope.(isPlaying: Boolean, onClick: () -> Unit) -> Unit =
    { isPlaying, onClick ->
        Box(modifier = Modifier.matchParentSize().clickable(onClick)) {
            // While playing, the overlay draws nothing but still catches taps, so a tap can pause.
            if (!isPlaying) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "play",
                    modifier = Modifier.align(Alignment.Center),
                    tint = Color.White
                )
            }
        }
    }
