/*
 * Lets a user reorder modules by long-pressing a row and dragging it vertically. Each row runs
 * this with its own index. The shared draggingIndex and dragOffsetY states record which row is
 * moving and how far it has moved. The mutable module list is reordered in place each time the
 * drag crosses a row boundary. After every swap, and again when the drag ends or is cancelled, the
 * list goes through ActiveDetailModule.normalized and is passed to onModulesChange.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dalrorel.ty.data.api.ActiveDetailModule
import java.util.Collections

internal suspend fun PointerInputScope.detectModuleDragGestures(
    index: Int,
    draggingIndex: MutableState<Int?>,
    dragOffsetY: MutableState<Float>,
    onModulesChange: (List<ActiveDetailModule>) -> Unit,
    mutableModules: MutableList<ActiveDetailModule>,
    rowHeightPx: Float
) {
    // Tracks where the dragged row currently sits in the list, and is reset to index at each drag
    // start.
    var currentIndex = index
    detectDragGesturesAfterLongPress(
        onDragStart = {
            currentIndex = index
            draggingIndex.value = index
            dragOffsetY.value = 0f
        },
        onDragEnd = {
            draggingIndex.value = null
            dragOffsetY.value = 0f
            onModulesChange(ActiveDetailModule.normalized(mutableModules))
        },
        onDragCancel = {
            draggingIndex.value = null
            dragOffsetY.value = 0f
            onModulesChange(ActiveDetailModule.normalized(mutableModules))
        },
        onDrag = { change, dragAmount ->
            change.consume()
            if (draggingIndex.value == currentIndex) {
                dragOffsetY.value += dragAmount.y
                // Swap with the neighbour once the drag passes a full row height
                when {
                    // With rowHeightPx 100, an offset of 130 swaps down once and leaves 30. The
                    // lastIndex check stops the row from moving past the end.
                    dragOffsetY.value > rowHeightPx && currentIndex < mutableModules.lastIndex -> {
                        // The swap moves the item and the tracked index follows it, so
                        // further swaps start from the new position.
                        Collections.swap(mutableModules, currentIndex, currentIndex + 1)
                        currentIndex += 1
                        draggingIndex.value = currentIndex
                        dragOffsetY.value -= rowHeightPx
                        onModulesChange(ActiveDetailModule.normalized(mutableModules))
                    }
                    dragOffsetY.value < -rowHeightPx && currentIndex > 0 -> {
                        Collections.swap(mutableModules, currentIndex, currentIndex - 1)
                        currentIndex -= 1
                        draggingIndex.value = currentIndex
                        dragOffsetY.value += rowHeightPx
                        onModulesChange(ActiveDetailModule.normalized(mutableModules))
                    }
                }
            }
        }
    )
}
