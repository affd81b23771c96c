/*
 * Immutable snapshot of a drag. Every field has a default, so PlaceDragState() has null ids and
 * zero offsets.
 */
package com.dalrorel.ty.ui.trip

internal data class PlaceDragState(
    val draggingId: Long? = null,
    val dragOffsetY: Float = 0f,
    val dragStartOffset: Int = 0,
    val dragStartY: Float = 0f,
    val dragPointerY: Float = 0f,
    val hoverId: Long? = null,
    val hoverInsertAfter: Boolean = false,
    val hoverDay: Int? = null,
)
