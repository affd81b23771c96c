/*
 * Renders the row at a given index of a lazy trip plan list. The card sits inside a swipe-reveal
 * row whose open state comes from the single shared revealedPlanId, so at most one plan is
 * revealed at a time. Each composed row may also ask for the next page.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.TripPlanSummary

private class TripPlanListItem(
    private val items: List<TripPlanSummary>,
    private val deletingIds: Set<Long>,
    private val enableSwipeActions: Boolean,
    private val onDeletePlan: (TripPlanSummary) -> Unit,
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val onLoadMore: (TripPlanSummary) -> Unit,
    private val revealedPlanId: MutableState<Long?>,
    private val onPlanClick: (TripPlanSummary) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val plan = items[index]
        // Saved plans that are not being deleted can be swiped and opened
        val isActionable = plan.id > 0 && plan.id !in deletingIds
        // Swiping also needs the list-level switch. A plan with an id of 0 or below, or one in
        // deletingIds, can never be swiped or clicked.
        val canSwipe = enableSwipeActions && isActionable
        TripPlanSwipeRevealRow(
            tripPlanId = plan.id,
            canSwipe = canSwipe,
            isRevealed = revealedPlanId.value == plan.id,
            onRevealChange = remember(plan) { TripPlanRevealToggle(plan, revealedPlanId) },
            onDelete = remember(onDeletePlan, plan) { TripPlanDeleteAction(onDeletePlan, plan, revealedPlanId) }
        ) {
            // The content object is built anew on every composition and invoked at once to emit
            // the card.
            TripPlanCardContent(plan, isActionable, onPlanClick, revealedPlanId)()
        }
        // While more pages exist and none is loading, each composed row requests more. The effect
        // is keyed on plan.id, so it fires once per row rather than on every recomposition.
        if (hasMore && !isLoadingMore) {
            LaunchedEffect(plan.id) { onLoadMore(plan) }
        }
    }
}
