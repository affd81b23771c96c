package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * DisposableEffectResult for releasing ExoPlayer when VideoPage leaves composition.
 */
class PlayerDisposable(
    private val exoPlayer: ExoPlayer?
) : DisposableEffectResult {
    /**
     * Null-safe, so disposing works when no player was created; a released player cannot be
     * reused.
     */
    override fun dispose() {
        exoPlayer?.release()
    }
}
