/*
 * Binds a non-null place to the selection toggle, and running the action passes only the place's
 * id to it.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal class TogglePlaceSelectionAction(private val onTogglePlaceSelection: (Long) -> Unit,
                                          private val place: TripPlanPlaceItem) : () -> Unit {
    override fun invoke() {
        onTogglePlaceSelection(place.id)
    }
}
