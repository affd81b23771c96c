/*
 * Maps a flow of nullable place lists to VisibleFocus values, each computed against one fixed trip
 * detail; every collect starts a fresh upstream collection.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleFocusFlow(private val upstream: Flow<List<TripPlanPlaceItem>?>, private val detail: TripPlanDetail) :
    Flow<VisibleFocus> {
    override suspend fun collect(collector: FlowCollector<VisibleFocus>) {
        upstream.collect(VisibleFocusFlowCollector(collector, detail))
    }
}
