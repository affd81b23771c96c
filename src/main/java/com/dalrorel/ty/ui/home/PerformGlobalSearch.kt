/*
 * Runs a debounced place search. After a short wait it sets the searching flag and queries with
 * the trimmed text around the current map center. It then publishes the results and clears the
 * flag.
 */
package com.dalrorel.ty.ui.home

import com.dalrorel.ty.ui.nearby.searchGlobalPlaces
import android.content.Context

import androidx.compose.runtime.MutableState

import com.amap.api.maps.model.LatLng
import com.dalrorel.ty.data.model.MapSearchResult

import kotlinx.coroutines.delay

internal suspend fun performGlobalSearch(
    context: Context,
    isGlobalSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    currentMapCenter: MutableState<LatLng>,
    currentVisibleRadiusKm: MutableState<Double>,
    globalSearchResults: MutableState<List<MapSearchResult>>,
) {
    // The delay is cancellable, so cancelling this coroutine during the pause stops it before the
    // flag is set.
    delay(350)
    isGlobalSearching.value = true
    val results =
        searchGlobalPlaces(
            context = context,
            query = searchQuery.value.trim(),
            center = currentMapCenter.value,
            radiusKm = currentVisibleRadiusKm.value.coerceAtLeast(5.0),
        )
    globalSearchResults.value = results
    isGlobalSearching.value = false
}
