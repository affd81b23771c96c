/*
 * Mirrors player readiness into Compose state: true only in STATE_READY, and false for idle,
 * buffering or ended.
 */
package com.dalrorel.ty.ui.product

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * 视频播放监听器
 */
class ProductVideoListener(
    private val isReady: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isReady.value = playbackState == Player.STATE_READY
    }
}
