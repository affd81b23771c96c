/*
 * Moves the panel's top straight to its closed pixel position, with no animation, unless an
 * overlay was active.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class PanelSnapToClosed(
    private val overlayActive: Boolean,
    private val panelTop: Animatable<Float, AnimationVector1D>,
    private val closedPanelTopPx: Float
) {
    /**
     * overlayActive is read once at construction, so later changes are not seen; snapTo suspends,
     * so this needs a coroutine.
     */
    suspend fun snapClosed() {
        if (!overlayActive) {
            panelTop.snapTo(closedPanelTopPx)
        }
    }
}
