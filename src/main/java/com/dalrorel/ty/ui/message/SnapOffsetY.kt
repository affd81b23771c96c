/*
 * Jumps the offset Animatable straight to next, cancelling any animation running on it.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapOffsetY(offsetY: Animatable<Float, AnimationVector1D>, next: Float) {
    offsetY.snapTo(next)
}
