/*
 * Supplies a reusable play/pause button as a composable lambda. Its BoxScope receiver means it can
 * only be invoked inside a Box. The caller passes the current playing state and a click handler.
 * Crossfade fades between the pause and play icons whenever that state changes.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton

internal object ComposableSingletonsNativeVideoPlaybackControlUI {
    /**
     * The icon is chosen from the playing value that Crossfade passes in, not from isPlaying, so
     * each frame keeps its own icon during the fade. True shows pause and false shows play.
     * Modifier.align depends on the BoxScope receiver and pins the button to the bottom-start
     * corner with 4 dp padding.
     */
    internal val PlayPauseButton: @Composable BoxScope.(Boolean, () -> Unit) -> Unit = { isPlaying, onClick ->
        Crossfade(
            isPlaying,
            Modifier.align(Alignment.BottomStart).padding(4.dp)
        ) { playing ->
            GenericIconButton(
                painter = painterResource(
                    if (playing) R.drawable.moloco_twotone_pause_24 else R.drawable.moloco_twotone_play_arrow_24
                ),
                onClick = onClick,
                contentDescription = "play/pause",
                tint = Color.White
            )
        }
    }
}
