/*
 * Drop position for a drag: a day, an optional place id, and which side of it.
 */
package com.dalrorel.ty.ui.trip

private data class DragTarget(
    val day: Int,
    val placeId: Long?,
    val insertAfter: Boolean
)
