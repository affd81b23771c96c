/*
 * Resets the shared drag state when a drag is cancelled: index -1 means no item is being dragged,
 * and both offsets return to zero.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class DragCancelBlock(
    private val dragIndex: MutableIntState,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : Function0<Unit> {
    override fun invoke() {
        dragIndex.intValue = -1
        dragOffsetX.floatValue = 0f
        dragOffsetY.floatValue = 0f
    }
}
