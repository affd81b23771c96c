/*
 * Eases the given vertical offset back to 0f with a 180 ms tween, suspending until the animation
 * ends.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOffsetToZeroSecondary(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f, animationSpec = tween(durationMillis = 180))
}
