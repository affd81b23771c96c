/*
 * Connects one grid item's long-press drag to the shared drag state. Start records the item's
 * index, each move adds to the offsets, and end reorders the controls and reports their ids.
 * Cancel only resets the state.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectQuickControlDrag(
    index: Int,
    dragIndex: MutableIntState,
    cellSizePx: Float,
    columns: Int,
    controls: List<QuickControlUi>,
    onOrderChanged: (List<String>) -> Unit,
    dragOffsetX: MutableFloatState,
    dragOffsetY: MutableFloatState,
) {
    // Callbacks fire only after a long press is detected. The drag index and offsets passed here
    // are the same ones the graphics layer block reads to draw this item.
    detectDragGesturesAfterLongPress(
        onDragStart = DragStartBlock(index, dragIndex),
        onDragEnd = DragEndBlock(
            cellSizePx,
            columns,
            controls,
            onOrderChanged,
            dragIndex,
            dragOffsetX,
            dragOffsetY,
        ),
        onDragCancel = DragCancelBlock(dragIndex, dragOffsetX, dragOffsetY),
        onDrag = DragMoveBlock(dragOffsetX, dragOffsetY),
    )
}
