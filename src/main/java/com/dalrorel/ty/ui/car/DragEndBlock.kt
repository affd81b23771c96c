/*
 * Finishes a long-press drag over a grid of controls. It turns the accumulated pixel offset into a
 * target index, moves that control's id there and reports the new id order, then clears the shared
 * drag state.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

internal class DragEndBlock(
    private val cellSizePx: Float,
    private val columns: Int,
    private val controls: List<QuickControlUi>,
    private val onOrderChanged: (List<String>) -> Unit,
    private val dragIndex: MutableIntState,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : Function0<Unit> {
    override fun invoke() {
        if (dragIndex.intValue != -1) {
            // Translate the drag distance into whole grid cells to find the drop position.
            val deltaCols = (dragOffsetX.floatValue / cellSizePx).roundToInt()
            val deltaRows = (dragOffsetY.floatValue / cellSizePx).roundToInt()
            // For example, with 4 columns, dragging index 1 by 1.4 cells across and 1 row down
            // gives 1 + 1 + 4 = 6.
            val rawTarget = dragIndex.intValue + deltaCols + deltaRows * columns
            // Clamping puts drops past either end of the grid into the first or last slot.
            val target = rawTarget.coerceIn(
                0,
                controls.lastIndex,
            )
            if (target != dragIndex.intValue) {
                val ids = controls.map { it.id }.toMutableList()
                val moved = ids.removeAt(dragIndex.intValue)
                ids.add(target, moved)
                onOrderChanged(ids)
            }
        }
        dragIndex.intValue = -1
        dragOffsetX.floatValue = 0f
        dragOffsetY.floatValue = 0f
    }
}
