/*
 * Copies an ExoPlayer's callbacks into Compose state. When the player reaches STATE_READY it marks
 * the video ready and stores its duration, and every isPlaying change is written straight through.
 * Each valid size change produces a display aspect ratio for an optional callback. The listener
 * only writes state and never controls playback.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * Player.Listener for VideoPage to sync duration, playback state, and aspect ratio.
 */
internal class VideoPageListener(
    private val player: ExoPlayer,
    private val isVideoReadyState: MutableState<Boolean>,
    private val totalDurationMsState: MutableState<Long>,
    private val isPlayingState: MutableState<Boolean>,
    private val onVideoAspectResolved: ((Float) -> Unit)?
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                isVideoReadyState.value = true
                val d = player.duration
                // C.TIME_UNSET and zero or negative durations are stored as 0, so the UI never
                // sees the sentinel or a negative length.
                totalDurationMsState.value = if (d == C.TIME_UNSET || d <= 0L) 0L else d
                println("✅ [VideoPage] 视频准备好了，可以播放")
            }
            Player.STATE_BUFFERING -> {
                println("⏳ [VideoPage] 视频缓冲中")
            }
            Player.STATE_ENDED -> {
                println("🔄 [VideoPage] 视频播放结束")
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val w = videoSize.width
        val h = videoSize.height
        if (w > 0 && h > 0) {
            // The pixel aspect ratio turns stored width into displayed width, e.g. 1440 x 1080 at
            // 4/3 gives 1920 x 1080, a ratio of about 1.78.
            val displayW = w * videoSize.pixelWidthHeightRatio
            val displayH = h.toFloat()
            // abs then % 180 maps 90, 270 and -90 to 90, and 0 and 180 to 0.
            val rot = kotlin.math.abs(videoSize.unappliedRotationDegrees) % 180
            // A 90° rotation swaps width and height
            val ratio = if (rot == 90) displayH / displayW else displayW / displayH
            // Filters out NaN and infinite ratios. When no callback was supplied, the ratio is
            // dropped.
            if (ratio.isFinite() && ratio > 0f) {
                onVideoAspectResolved?.invoke(ratio)
            }
        }
    }
}
