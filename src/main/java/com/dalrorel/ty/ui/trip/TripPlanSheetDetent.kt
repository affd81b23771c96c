/*
 * Three sheet detents; ordinals follow declaration order, Collapsed first.
 */
package com.dalrorel.ty.ui.trip

private enum class TripPlanSheetDetent {
    Collapsed,
    Compact,
    Expanded
}
