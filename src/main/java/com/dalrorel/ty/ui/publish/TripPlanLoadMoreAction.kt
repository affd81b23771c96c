/*
 * Binds one trip plan to its view model, so that invoking it as a suspend function taking a
 * coroutine scope asks the view model to load more for that plan.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.viewmodel.PublicTripPlansViewModel
import kotlinx.coroutines.CoroutineScope

internal class TripPlanLoadMoreAction(
    private val tripViewModel: PublicTripPlansViewModel,
    private val plan: TripPlanSummary
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tripViewModel.loadMoreIfNeeded(plan)
    }
}
