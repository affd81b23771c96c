/*
 * Handles one pinch gesture on the video. While two or more pointers are down, each event
 * multiplies the scale by the pinch zoom, adds the pan, clamps it through clampVideoOffset, and
 * writes both back to shared state. When every pointer lifts, thresholds decide whether to snap
 * back, keep the zoom, or enter or leave fullscreen.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

import kotlin.math.abs

suspend fun AwaitPointerEventScope.trackVideoGesture(
    videoScale: MutableFloatState,
    videoOffset: MutableState<Offset>,
    isFullscreenMode: MutableState<Boolean>,
    videoViewportSize: MutableState<IntSize>
) {
    // The working copies start from the shared state, so a new pinch continues from the current
    // zoom.
    var currentScale = videoScale.floatValue
    var currentOffset = videoOffset.value
    var multiTouch = false

    while (true) {
        val event = awaitPointerEvent()
        val pressedCount = event.changes.count { it.pressed }
        if (pressedCount == 0) {
            // A gesture that never had two pointers down returns without touching any state.
            if (!multiTouch) return
            if (isFullscreenMode.value) {
                // Fullscreen exits only when the finger lifts at scale 1.1 or below. Otherwise the
                // offset is re-clamped for the final scale.
                if (videoScale.floatValue <= 1.1f) {
                    isFullscreenMode.value = false
                    videoScale.floatValue = 1f
                    videoOffset.value = Offset.Zero
                } else {
                    videoOffset.value = clampVideoOffset(
                        viewportSize = videoViewportSize.value,
                        offset = videoOffset.value,
                        scale = videoScale.floatValue
                    )
                }
            } else if (videoScale.floatValue < 1.3f) {
                // Outside fullscreen, a release below 1.3 snaps back to 1.
                videoScale.floatValue = 1f
                videoOffset.value = Offset.Zero
            } else {
                isFullscreenMode.value = true
            }
            return
        }
        if (pressedCount < 2) continue
        multiTouch = true
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        // Near-idle events are skipped without being consumed: zoom within 0.001 of 1 and pan
        // under 0.5 px.
        if (abs(zoom - 1f) < 0.001f && pan.getDistance() < 0.5f) continue
        if (!isFullscreenMode.value) {
            // Outside fullscreen there is no upper cap. For example, 1.0 × 1.4 = 1.4 passes 1.3
            // and switches to fullscreen, and from then on the scale is capped at 4.
            currentScale = (currentScale * zoom).coerceAtLeast(1f)
            if (currentScale >= 1.3f) {
                isFullscreenMode.value = true
            }
        } else {
            currentScale = (currentScale * zoom).coerceIn(1f, 4f)
        }
        currentOffset = if (currentScale <= 1f) {
            Offset.Zero
        } else {
            clampVideoOffset(
                viewportSize = videoViewportSize.value,
                offset = currentOffset + pan,
                scale = currentScale
            )
        }
        videoScale.floatValue = currentScale
        videoOffset.value = currentOffset
        // Consuming the changes marks this pinch as handled for other pointer handlers.
        event.changes.forEach { it.consume() }
    }
}
