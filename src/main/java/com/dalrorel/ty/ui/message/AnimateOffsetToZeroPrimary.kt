/*
 * Suspends while an Animatable offset eases back to 0f over 180 ms, resuming once it finishes or
 * is cancelled.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOffsetToZeroPrimary(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f, animationSpec = tween(durationMillis = 180))
}
