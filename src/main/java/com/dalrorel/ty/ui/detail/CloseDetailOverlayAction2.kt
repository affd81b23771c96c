/*
 * Wraps the overlay-closing step as a no-argument function object: the scope, panel animation,
 * closed pixel position and overlay-kind state are fixed when it is built and passed to
 * closeDetailOverlay on each call.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CloseDetailOverlayAction2(
    private val scope: CoroutineScope,
    private val panelTop: Animatable<Float, AnimationVector1D>,
    private val closedPanelTopPx: Float,
    private val detailOverlayKind: MutableState<VideoDetailOverlayKind?>
) : () -> Unit {
    override fun invoke() {
        closeDetailOverlay(scope, panelTop, closedPanelTopPx, detailOverlayKind)
    }
}
