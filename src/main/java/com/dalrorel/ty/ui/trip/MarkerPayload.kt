/*
 * Bundles a plan place with its day and order for a marker.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal data class MarkerPayload(
    val place: TripPlanPlaceItem,
    val day: Int,
    val order: Int
)
