/*
 * Places one day's row vertically; with top 120 and height 80 its bottom edge is 200.
 */
package com.dalrorel.ty.ui.trip

private data class OverviewRowLayout(
    val day: Int,
    val top: Float,
    val height: Float,
)
