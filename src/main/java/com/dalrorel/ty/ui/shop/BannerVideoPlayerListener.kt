/*
 * Mirrors the player's readiness into Compose state: true only in STATE_READY, false when idle,
 * buffering or ended.
 */
package com.dalrorel.ty.ui.shop

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class BannerVideoPlayerListener(
    private val isReadyDelegate: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isReadyDelegate.value = playbackState == Player.STATE_READY
    }
}
