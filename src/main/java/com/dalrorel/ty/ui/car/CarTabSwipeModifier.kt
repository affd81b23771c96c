/*
 * Two Compose modifiers turn a horizontal swipe into a call to the previous-tab or next-tab
 * callback: rightward movement means previous, leftward means next. The first consumes drag events
 * and decides from an offset summed over the drag. The second only observes pointer events, sums
 * one pointer's movement until every pointer lifts, then checks distance and direction. Each
 * returns the receiver unchanged when there is no callback.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

internal fun Modifier.carTabSwipeGesture(
    enabled: Boolean = true,
    onSwipeToPreviousTab: (() -> Unit)? = null,
    onSwipeToNextTab: (() -> Unit)? = null
): Modifier = composed {
    // When disabled or with no callbacks, no pointer handling is added at all.
    if (!enabled || (onSwipeToPreviousTab == null && onSwipeToNextTab == null)) {
        this
    } else {
        val density = LocalDensity.current
        val swipeThresholdPx = with(density) { 72.dp.toPx() }
        val dragOffset = remember(onSwipeToPreviousTab, onSwipeToNextTab) { mutableFloatStateOf(0f) }

        // Keying on the callbacks restarts the detector when they change, so it never invokes
        // stale lambdas.
        pointerInput(enabled, onSwipeToPreviousTab, onSwipeToNextTab) {
            detectHorizontalDragGestures(
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    dragOffset.floatValue += dragAmount
                },
                onDragCancel = {
                    dragOffset.floatValue = 0f
                },
                onDragEnd = {
                    when {
                        // For example, at density 2 the 72dp threshold is 144px: an offset of -150
                        // moves to the next tab, while -100 does nothing.
                        dragOffset.floatValue <= -swipeThresholdPx -> onSwipeToNextTab?.invoke()
                        dragOffset.floatValue >= swipeThresholdPx -> onSwipeToPreviousTab?.invoke()
                    }
                    dragOffset.floatValue = 0f
                }
            )
        }
    }
}

internal fun Modifier.carTabSwipeObserveGesture(
    enabled: Boolean = true,
    minimumTranslationDp: Float = 72f,
    minimumHorizontalRatio: Float = 1.2f,
    onSwipeToPreviousTab: (() -> Unit)? = null,
    onSwipeToNextTab: (() -> Unit)? = null
): Modifier = composed {
    if (onSwipeToPreviousTab == null && onSwipeToNextTab == null) {
        this
    } else {
        val density = LocalDensity.current
        val swipeThresholdPx = with(density) { minimumTranslationDp.dp.toPx() }
        // These states let the running block read current values without restarting; only the
        // thresholds restart it.
        val latestEnabled = rememberUpdatedState(enabled)
        val latestOnSwipeToPreviousTab = rememberUpdatedState(onSwipeToPreviousTab)
        val latestOnSwipeToNextTab = rememberUpdatedState(onSwipeToNextTab)

        pointerInput(minimumTranslationDp, minimumHorizontalRatio) {
            awaitEachGesture {
                // Consumed downs are accepted too, so swipes are still seen when child content has
                // already handled the touch.
                val firstDown = awaitFirstDown(requireUnconsumed = false)
                var trackedPointerId = firstDown.id
                var totalHorizontalDrag = 0f
                var totalVerticalDrag = 0f

                while (true) {
                    val event = awaitPointerEvent()
                    // Follow the original pointer, or switch to any pointer still pressed
                    val activeChange = event.changes.firstOrNull { it.id == trackedPointerId }
                        ?: event.changes.firstOrNull { it.pressed }
                        ?: break
                    trackedPointerId = activeChange.id

                    val position = activeChange.positionChange()
                    totalHorizontalDrag += position.x
                    totalVerticalDrag += position.y

                    // The release event's movement is already counted before the loop ends.
                    if (event.changes.none { it.pressed }) {
                        break
                    }
                }

                val horizontalDistance = abs(totalHorizontalDrag)
                val verticalDistance = abs(totalVerticalDrag)
                // The swipe must be clearly more horizontal than vertical
                val minimumHorizontalDistance = max(verticalDistance * minimumHorizontalRatio, 12f)
                if (!latestEnabled.value ||
                    horizontalDistance < swipeThresholdPx ||
                    horizontalDistance <= minimumHorizontalDistance
                ) {
                    return@awaitEachGesture
                }

                when {
                    // Positive x is a rightward swipe, which maps to the previous tab.
                    totalHorizontalDrag > 0f -> latestOnSwipeToPreviousTab.value?.invoke()
                    else -> latestOnSwipeToNextTab.value?.invoke()
                }
            }
        }
    }
}
