/*
 * Reruns the candidate place search for the list view by passing every state holder and the
 * current query text to loadResults, which receives the same arguments as searchPlacesFromSheet.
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
internal suspend fun searchPlacesFromList(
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
    // query.value is read once here, so this search runs with the text as it stood when the call
    // was made, and edits made while it is in progress do not change it.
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
