/*
 * Bundles a TripPlanDetail with an Int-to-Int remap so both travel as one value.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanDetail

private data class OverviewOrderResult(
    val detail: TripPlanDetail,
    val remap: Map<Int, Int>,
)
