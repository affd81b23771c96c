/*
 * Drives the double-tap heart pulse by stepping a shared scale value over time, then hides the
 * heart.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun animateLikeScale(
    likeAnimationScale: MutableState<Float>,
    showDoubleTapLike: MutableState<Boolean>
) {
    // Sixteen 40 ms frames take about 640 ms: indices 0 to 4 grow the scale from 1.0 to 1.16, and
    // indices 5 to 15 shrink it from 1.2 to 0.
    repeat(16) { index ->
        likeAnimationScale.value =
            if (index < 5) 1f + (index / 5f) * 0.2f
            else 1.2f - ((index - 5) / 10f) * 1.2f
        delay(40L)
    }
    showDoubleTapLike.value = false
    likeAnimationScale.value = 0f
}
