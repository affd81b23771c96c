/*
 * Draws the dragged grid item under the finger. Only the item whose index matches the shared drag
 * index is shifted by the accumulated offsets and enlarged by 5%. The other items are left
 * untouched, so they stay in their grid positions.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragGraphicsLayerBlock(
    private val index: Int,
    private val dragIndex: MutableIntState,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (dragIndex.intValue == index) {
            graphicsLayer.translationX = dragOffsetX.floatValue
            graphicsLayer.translationY = dragOffsetY.floatValue
            graphicsLayer.scaleX = 1.05f
            graphicsLayer.scaleY = 1.05f
        }
    }
}
