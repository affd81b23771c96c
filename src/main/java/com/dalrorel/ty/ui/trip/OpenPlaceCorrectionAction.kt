/*
 * Binds one place to a correction callback, so each run of this no-argument action passes that
 * stored place along.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal class OpenPlaceCorrectionAction(private val onOpenPlaceCorrection: (TripPlanPlaceItem) -> Unit,
                                         private val place: TripPlanPlaceItem) : () -> Unit {
    override fun invoke() {
        onOpenPlaceCorrection(place)
    }
}
