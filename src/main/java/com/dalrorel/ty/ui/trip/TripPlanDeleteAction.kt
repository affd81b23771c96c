/*
 * Runs a swipe delete: it clears the revealed plan first so no row stays open, then hands the plan
 * to onDeletePlan.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanSummary

internal class TripPlanDeleteAction(
    private val onDeletePlan: (TripPlanSummary) -> Unit,
    private val plan: TripPlanSummary,
    private val revealedPlanId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        revealedPlanId.value = null
        onDeletePlan(plan)
    }
}
