/*
 * For each place list, null included, computes a VisibleFocus with the stored detail and emits it
 * downstream before upstream's emit call returns.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleFocusFlowCollector(private val collector: FlowCollector<VisibleFocus>, private val detail: TripPlanDetail) :
    FlowCollector<List<TripPlanPlaceItem>?> {
    override suspend fun emit(value: List<TripPlanPlaceItem>?) {
        val visibleDayId = computeVisibleFocus(value, detail)
        collector.emit(visibleDayId)
    }
}
