/*
 * Releases the ExoPlayer when the disposable effect that returned this leaves composition, freeing
 * the player's resources.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPreviewDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
