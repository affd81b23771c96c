/*
 * Binds one place to a detail callback, so each run of this action hands over that place.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal class OpenPlaceDetailAction(private val onOpenPlaceDetail: (TripPlanPlaceItem) -> Unit,
                                     private val place: TripPlanPlaceItem) : () -> Unit {
    override fun invoke() {
        onOpenPlaceDetail(place)
    }
}
