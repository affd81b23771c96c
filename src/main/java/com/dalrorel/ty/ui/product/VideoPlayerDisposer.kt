/*
 * Cleans up the player when the Compose effect is disposed, removing the listener before the
 * player is stopped and released.
 */
package com.dalrorel.ty.ui.product

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 视频播放器清理
 */
class VideoPlayerDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: ProductVideoListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.release()
    }
}
