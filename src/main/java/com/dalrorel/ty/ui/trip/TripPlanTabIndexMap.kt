/*
 * Overview tab position plus an Int-to-Int map, with data-class equality.
 */
package com.dalrorel.ty.ui.trip

internal data class TripPlanTabIndexMap(
    val overviewIndex: Int,
    val dayIndexMap: Map<Int, Int>
)
