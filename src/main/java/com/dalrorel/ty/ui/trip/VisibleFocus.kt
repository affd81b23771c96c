/*
 * Pairs an optional tab with an optional place id, and either may be null.
 */
package com.dalrorel.ty.ui.trip

internal data class VisibleFocus(
    val tab: TripPlanTab?,
    val placeId: Long?
)
