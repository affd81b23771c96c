/*
 * Reruns the candidate place search for the sheet view by forwarding the trip place, the shared
 * result and selection states, and the current query text to loadResults.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.viewmodel.PublishViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 按当前输入重新搜索候选地点
 */
internal suspend fun searchPlacesFromSheet(
    query: MutableState<String>,
    place: TripPlanPlaceItem,
    results: MutableState<List<LocationPOI>>,
    inferredCurrentPoi: MutableState<LocationPOI?>,
    isSearching: MutableState<Boolean>,
    scope: CoroutineScope,
    publishViewModel: PublishViewModel,
    selectedCategory: MutableState<String>,
    selectedPoiId: MutableState<String>
) {
    // The query string is passed as a snapshot, and every MutableState is passed by reference so
    // that loadResults can write results, search status and selection back into it.
    loadResults(
        place,
        results,
        inferredCurrentPoi,
        isSearching,
        scope,
        publishViewModel,
        selectedCategory,
        selectedPoiId,
        query.value
    )
}
