/*
 * Describes a leg from one plan place to another on a given day, with its distance.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

data class SegmentContext(
    val day: Int,
    val from: TripPlanPlaceItem,
    val to: TripPlanPlaceItem,
    val distanceMeters: Double,
) {
    /**
     * For day 2 and place ids 10 and 11 this gives "2-10-11"; distanceMeters plays no part in it.
     */
    val id = "$day-${from.id}-${to.id}"
    val key = SegmentKey(day, from.id, to.id)
}
