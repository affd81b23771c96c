/*
 * Collects sync events and answers every one by refreshing the view model, ignoring what the event
 * contains.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.TripPlanSyncEvent
import com.dalrorel.ty.viewmodel.MyTripPlansViewModel
import kotlinx.coroutines.flow.FlowCollector

private class TripPlanSyncCollector(private val viewModel: MyTripPlansViewModel) : FlowCollector<TripPlanSyncEvent> {
    override suspend fun emit(value: TripPlanSyncEvent) {
        viewModel.refresh()
    }
}
