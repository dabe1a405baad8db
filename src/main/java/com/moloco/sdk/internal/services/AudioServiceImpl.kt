/*
 * Reports whether the music stream is muted, using the AudioManager fetched once from the
 * application context when the service is built.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.moloco.sdk.internal.MolocoLogger

internal class AudioServiceImpl(
    context: Context
) : AudioService {
    // Null when the AudioManager service can't be retrieved.
    val audioManager: AudioManager? = try {
        ContextCompat.getSystemService(context.applicationContext, AudioManager::class.java)
    } catch (e: Exception) {
        MolocoLogger.error("AudioServiceImpl", "couldn't get android.media.AudioManager service", e)
        null
    }

    /**
     * From API 23 this uses the stream's mute flag, and on older versions a music volume of 0
     * counts as muted. With no AudioManager the answer is true.
     */
    override fun isMediaVolumeOnMute(): Boolean {
        return audioManager?.let { am ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.isStreamMute(AudioManager.STREAM_MUSIC)
            } else {
                am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
            }
        } ?: true // assume muted
    }
}
