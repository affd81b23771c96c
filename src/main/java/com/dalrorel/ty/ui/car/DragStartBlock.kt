/*
 * Marks this item's index as the one being dragged when the long press begins. The press position
 * is ignored.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

internal class DragStartBlock(
    private val index: Int,
    private val dragIndex: MutableIntState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        dragIndex.intValue = index
    }
}
