/*
 * Snapshot of a drag along the Y axis: the dragged day, offsets, pointer position and hovered drop
 * side; defaults mean no day is dragged or hovered.
 */
package com.dalrorel.ty.ui.trip

private data class OverviewDragState(
    val draggingDay: Int? = null,
    val dragOffsetY: Float = 0f,
    val dragStartOffset: Float = 0f,
    val dragStartY: Float = 0f,
    val dragPointerY: Float = 0f,
    val hoverDay: Int? = null,
    val hoverInsertAfter: Boolean = false,
)
