/*
 * Stops and releases a banner video player when its Compose effect leaves composition.
 */
package com.dalrorel.ty.ui.shop

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class BannerVideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: BannerVideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so the idle state caused by stop() never reaches the listener.
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.release()
    }
}
