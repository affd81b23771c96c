package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanSummary

/**
 * Drives which single plan has its swipe actions revealed; only one can be open at a time.
 */
internal class TripPlanRevealToggle(
    private val plan: TripPlanSummary,
    private val revealedPlanId: MutableState<Long?>
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        // Collapsing only clears the reveal if it belongs to this plan
        revealedPlanId.value = if (expanded) plan.id else revealedPlanId.value.takeIf { it != plan.id }
    }
}
