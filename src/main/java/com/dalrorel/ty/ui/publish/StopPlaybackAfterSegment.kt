/*
 * Pauses preview playback once the selected segment's length has elapsed.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun stopPlaybackAfterSegment(
    endSeconds: Float,
    startSeconds: Float,
    player: ExoPlayer,
    isPlaying: MutableState<Boolean>,
) {
    // For example, a start of 2.0 and an end of 7.5 give 5500 ms, and toLong drops any fraction of
    // a millisecond.
    val segmentDuration = (endSeconds - startSeconds) * 1000
    delay(segmentDuration.toLong())
    player.pause()
    isPlaying.value = false
}
