/*
 * Binds one trip plan to a selection callback, so invoking it with no arguments selects that plan.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.TripPlanSummary

internal class TripPlanSelectAction(
    private val onTripPlanSelected: (TripPlanSummary) -> Unit,
    private val plan: TripPlanSummary
) : () -> Unit {
    override fun invoke() {
        onTripPlanSelected(plan)
    }
}
