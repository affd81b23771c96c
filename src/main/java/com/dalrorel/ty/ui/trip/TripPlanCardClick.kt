/*
 * Handles a tap on a plan card: nothing happens when disabled, a card whose swipe reveal is open
 * just closes, otherwise the plan is opened.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanSummary

internal class TripPlanCardClick(
    private val enabled: Boolean,
    private val plan: TripPlanSummary,
    private val onPlanClick: (TripPlanSummary) -> Unit,
    private val revealedPlanId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        if (!enabled) return
        // A tap on the revealed card only collapses it, so onPlanClick is not called.
        if (revealedPlanId.value != null && revealedPlanId.value == plan.id) {
            revealedPlanId.value = null
        } else {
            onPlanClick(plan)
        }
    }
}
