/*
 * Pairs a day number with the shared places listed for it.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanSharePlace

data class DayPlacesSection(
    val day: Int,
    val places: List<TripPlanSharePlace>
)
