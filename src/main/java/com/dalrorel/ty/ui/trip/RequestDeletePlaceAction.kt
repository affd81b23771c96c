/*
 * Stores a nullable place with the delete-request callback, and each run passes that stored value
 * on, null included.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal class RequestDeletePlaceAction(private val onRequestDeletePlace: (TripPlanPlaceItem?) -> Unit,
                                        private val place: TripPlanPlaceItem?) : () -> Unit {
    override fun invoke() {
        onRequestDeletePlace(place)
    }
}
