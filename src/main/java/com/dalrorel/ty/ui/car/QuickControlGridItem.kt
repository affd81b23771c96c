/*
 * Draws one cell of the quick-control edit grid and connects it to a long-press drag that the
 * whole grid shares. QuickControlEditItem bundles the sheet's sizes, control list and drag states
 * into a QuickControlGridItem, then renders the cell at one index. That cell's graphics layer
 * block and pointer handler are built from the same dragIndex and X/Y offset state objects, so
 * every cell reads the single drag in progress. The handler hands the list, column count, cell
 * step and onOrderChanged to detectQuickControlDrag.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Holds what every cell of one grid shares. The drag index and offsets are mutable state instances
 * passed by reference into each cell's layer block and handler.
 */
private class QuickControlGridItem(
    private val items: List<QuickControlUi>,
    private val cellSize: Dp,
    private val cellSizePx: Float,
    private val controls: List<QuickControlUi>,
    private val onOrderChanged: (List<String>) -> Unit,
    private val dragIndex: MutableIntState,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
    private val columns: Int,
) {
    @Composable
    fun GridItem(index: Int) {
        val control = items[index]
        // Keyed on index only, because the state objects it reads are the same instances for the
        // whole grid. It is rebuilt only if this composable is called with another index.
        val dragLayer = remember(index) { DragGraphicsLayerBlock(index, dragIndex, dragOffsetX, dragOffsetY) }
        // The cell being dragged is drawn above its neighbours.
        val zIndex = if (dragIndex.intValue == index) 1f else 0f
        // Rebuilt when the index, cell step, list or callback changes, so a drag started after a
        // reorder sees the current list. The drag state objects it receives stay the same across
        // rebuilds.
        val dragHandler = remember(index, cellSizePx, controls, onOrderChanged) {
            QuickControlDragHandler(index, dragIndex, cellSizePx, columns, controls, onOrderChanged, dragOffsetX, dragOffsetY)
        }
        // The pointer-input coroutine restarts whenever control.id or the handler instance
        // changes. For example, a reorder that moves another control to this index restarts
        // gesture detection for the cell.
        Box(
            modifier = Modifier.size(cellSize).graphicsLayer(dragLayer).zIndex(zIndex)
                .pointerInput(control.id, dragHandler),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Active controls get the primary fill with a bg-coloured icon, and inactive ones
                // get the bgs fill with a font-coloured icon.
                Box(
                    modifier = Modifier.size(60.dp).clip(RoundedCornerShape(16.dp))
                        .background(if (control.isActive) ThemeColor.primary else ThemeColor.bgs),
                    contentAlignment = Alignment.Center,
                ) {
                    CarIconView(
                        control.icon,
                        control.title,
                        Modifier.size(24.dp),
                        tint = if (control.isActive) ThemeColor.bg else ThemeColor.font,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = control.title,
                    color = ThemeColor.font,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** The pointer handler of one grid cell: a long press starts dragging it, the release drops it in the cell below. */
private fun QuickControlDragHandler(
    index: Int,
    dragIndex: MutableIntState,
    cellSizePx: Float,
    columns: Int,
    controls: List<QuickControlUi>,
    onOrderChanged: (List<String>) -> Unit,
    dragOffsetX: MutableFloatState,
    dragOffsetY: MutableFloatState,
) = PointerInputEventHandler {
    // Runs inside the pointer-input scope, so it lives until the pointerInput keys change or the
    // cell leaves composition.
    detectQuickControlDrag(index, dragIndex, cellSizePx, columns, controls, onOrderChanged, dragOffsetX, dragOffsetY)
}

/**
 * One cell of the edit sheet's grid. The sheet's two shared offsets carry the dragged cell's horizontal
 * (dragStartOffset) and vertical (dragOffset) travel; a cell step is the item size plus the spacing.
 */
@Composable
internal fun QuickControlEditItem(
    control: QuickControlUi,
    index: Int,
    dragIndex: MutableIntState,
    dragStartOffset: MutableFloatState,
    dragOffset: MutableFloatState,
    itemSizePx: Float,
    columns: Int,
    spacingPx: Int,
    itemSize: Dp,
    list: List<QuickControlUi>,
    onOrderChanged: (List<String>) -> Unit,
) {
    // With itemSizePx = 180 and spacingPx = 12, each cell step is 192 px. The same list is passed
    // as both items and controls, so the rendered cell and the reorder logic read one source.
    QuickControlGridItem(list, itemSize, itemSizePx + spacingPx, list, onOrderChanged, dragIndex, dragStartOffset, dragOffset, columns)
        .GridItem(index)
}
