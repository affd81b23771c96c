/*
 * Sealed tab key: an Overview singleton, or a Day carrying an Int.
 */
package com.dalrorel.ty.ui.trip

internal sealed class TripPlanTab {
    data object Overview : TripPlanTab()
    data class Day(val value: Int) : TripPlanTab()
}
