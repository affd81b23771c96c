/*
 * Packages the panel-settling step as a no-argument function object that, on each call, passes its
 * seven stored values to settleOverlayPanel in constructor order.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal class SettleOverlayPanelAction(
    private val panelTop: Animatable<Float, AnimationVector1D>,
    private val defaultPanelTopPx: Float,
    private val density: Density,
    private val closedPanelTopPx: Float,
    private val expandedPanelTopPx: Float,
    private val scope: CoroutineScope,
    private val detailOverlayKind: MutableState<VideoDetailOverlayKind?>
) : () -> Unit {
    /**
     * Density and the three pixel positions are plain vals fixed at construction, so a changed
     * layout needs a new instance; detailOverlayKind is shared MutableState, so writes made
     * through it are seen elsewhere.
     */
    override fun invoke() {
        settleOverlayPanel(
            panelTop,
            defaultPanelTopPx,
            density,
            closedPanelTopPx,
            expandedPanelTopPx,
            scope,
            detailOverlayKind
        )
    }
}
