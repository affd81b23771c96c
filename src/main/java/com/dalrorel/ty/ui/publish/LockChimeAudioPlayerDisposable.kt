/*
 * Ties the release of an audio-preview ExoPlayer to the disposal of a Compose effect.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 释放音频预听 ExoPlayer。
 */
class LockChimeAudioPlayerDisposable(private val player: ExoPlayer) :
    DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
