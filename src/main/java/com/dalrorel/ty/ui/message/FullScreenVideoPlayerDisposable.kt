/*
 * Cleans up after a full-screen player effect by removing the listener first and then releasing
 * the ExoPlayer.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class FullScreenVideoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
