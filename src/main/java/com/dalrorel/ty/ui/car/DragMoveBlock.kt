/*
 * Adds each drag movement to the shared X and Y offsets. The graphics layer block and the drag end
 * block both read these offsets.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMoveBlock(
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other pointer handlers from acting on the same movement.
        change.consume()
        dragOffsetX.floatValue = dragOffsetX.floatValue + dragAmount.x
        dragOffsetY.floatValue = dragOffsetY.floatValue + dragAmount.y
    }
}
