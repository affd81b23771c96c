/*
 * Searches places for the trimmed query after a short pause, raises isGlobalSearching while the
 * search runs, and stores the results in shared state.
 */
package com.dalrorel.ty.ui.nearby

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.model.LatLng
import com.dalrorel.ty.data.model.MapSearchResult
import kotlinx.coroutines.delay
import kotlin.math.max

internal suspend fun searchGlobalPlacesWithDelay(
    context: Context,
    isGlobalSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    currentMapCenter: MutableState<LatLng>,
    currentVisibleRadiusKm: MutableState<Double>,
    globalSearchResults: MutableState<List<MapSearchResult>>
) {
    // If the caller is cancelled during this wait, no state is changed.
    delay(350L)
    isGlobalSearching.value = true
    val query = searchQuery.value.trim()
    // The radius never drops below 5 km, so a 2 km view searches 5 km and a 12 km view searches 12
    // km.
    val autoSearchRadius = max(
        5.0,
        currentVisibleRadiusKm.value
    )
    val results = searchGlobalPlaces(
        context = context,
        query = query,
        center = currentMapCenter.value,
        radiusKm = autoSearchRadius
    )
    globalSearchResults.value = results
    isGlobalSearching.value = false
}
