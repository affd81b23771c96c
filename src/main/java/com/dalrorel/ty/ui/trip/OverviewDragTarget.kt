/*
 * Names a drop target: a day number and whether insertion goes after that day.
 */
package com.dalrorel.ty.ui.trip

private data class OverviewDragTarget(
    val day: Int,
    val insertAfter: Boolean,
)
