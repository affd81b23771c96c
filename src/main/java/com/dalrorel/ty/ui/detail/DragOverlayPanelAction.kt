/*
 * Turns each drag delta into a call to dragOverlayPanel, packaged as a (Float) -> Unit object.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal class DragOverlayPanelAction(
    private val scope: CoroutineScope,
    private val panelTop: Animatable<Float, AnimationVector1D>,
    private val expandedPanelTopPx: Float,
    private val closedPanelTopPx: Float
) : (Float) -> Unit {
    /**
     * Only delta changes per call; the scope, animatable and both pixel bounds stay as they were
     * at construction.
     */
    override fun invoke(delta: Float) {
        dragOverlayPanel(scope, panelTop, expandedPanelTopPx, closedPanelTopPx, delta)
    }
}
