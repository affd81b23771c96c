/*
 * Mirrors an ExoPlayer's playing flag and duration into Compose state, so the UI recomposes as
 * playback changes.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val duration: MutableState<Long>
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Refreshed on every state change, since an unknown duration is reported as a negative
        // value and becomes 0.
        duration.value = player.duration.coerceAtLeast(0L)
    }
}
