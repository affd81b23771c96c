/*
 * Tracks vertical drags on a full-screen video. Each drag step snaps offsetY by the drag amount,
 * clamped so it never goes below zero. On release past threshold it calls onDismiss, otherwise it
 * eases back to zero over 200 ms. A cancelled drag also returns to zero. Animatable updates are
 * suspend calls, so each one is launched in the supplied scope.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.fullScreenVideoDragHandler(
    offsetY: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    onDismiss: () -> Unit,
    scope: CoroutineScope
) {
    detectVerticalDragGestures(
        onVerticalDrag = { _, dragAmount ->
            val next = (offsetY.value + dragAmount).coerceAtLeast(0f)
            scope.launch { offsetY.snapTo(next) }
        },
        onDragEnd = {
            if (offsetY.value > threshold) {
                // offsetY is not reset here when the view is dismissed.
                onDismiss()
            } else {
                scope.launch {
                    offsetY.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(
                            durationMillis = 200,
                            easing = FastOutSlowInEasing
                        )
                    )
                }
            }
        },
        onDragCancel = {
            scope.launch {
                offsetY.animateTo(targetValue = 0f)
            }
        }
    )
}
