/*
 * STAND-IN for the ad renderer's video player (a media player on a surface). It decodes nothing:
 * it runs a clock over the duration the VAST document gives, honours play/pause and mute, reports
 * display start, playing state and progress to the view model, and draws a dark panel naming the
 * media file, the position and the mute state.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import kotlinx.coroutines.delay

/**
 * The media length the stand-in player plays, known to the stand-in controller.
 */
internal interface StandInMedia {
    val durationMillis: Long
}

private const val TICK_MILLIS = 250L

@Composable
internal fun VideoPlayer(
    viewModel: LinearViewModel,
    isPlaying: Boolean,
    modifier: Modifier,
    onProgress: (PlaybackProgress) -> Unit,
) {
    val durationMillis = (viewModel as? StandInMedia)?.durationMillis ?: 0L
    val start by viewModel.startFromMillis.collectAsState()
    val muted by viewModel.mute.collectAsState()
    var positionMillis by remember(start) { mutableLongStateOf(start?.value ?: 0L) }
    LaunchedEffect(start, isPlaying) {
        if (start == null) return@LaunchedEffect
        if (durationMillis <= 0) return@LaunchedEffect viewModel.onError("Unknown media duration")
        viewModel.onDisplayStarted()
        viewModel.onIsPlaying(isPlaying)
        // The stub decodes no media. The position advances on a 250 ms clock up to the VAST
        // Duration, so a missing Duration ends in onError instead of playback.
        while (isPlaying && positionMillis < durationMillis) {
            delay(TICK_MILLIS)
            positionMillis = (positionMillis + TICK_MILLIS).coerceAtMost(durationMillis)
            onProgress(PlaybackProgress(positionMillis, durationMillis))
        }
    }
    Box(modifier.background(Color.DarkGray), contentAlignment = Alignment.Center) {
        val state = if (positionMillis >= durationMillis) "ended" else if (isPlaying) "playing" else "paused"
        Text(
            "video ${viewModel.videoUri.substringAfterLast('/')} $state ${positionMillis / 1000}/${durationMillis / 1000}s" +
                if (muted) " muted" else "",
            color = Color.White,
        )
    }
}
