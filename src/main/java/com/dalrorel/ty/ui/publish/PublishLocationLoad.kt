/*
 * Performs a fresh first load of nearby locations. It rewinds paging to page 1 and the base
 * radius, forgets previously seen ids and refreshes the device location. It then asks
 * loadLocations for the first page and stores the result in the shared state holders.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.LocationPOI

internal suspend fun loadInitialLocations(
    context: Context,
    baseRadius: Int,
    pageSize: Int,
    currentPage: MutableState<Int>,
    seenLocationIds: MutableSet<String>,
    currentRadiusMeters: MutableState<Int>,
    currentLocation: MutableState<Location?>,
    searchText: MutableState<String>,
    selectedScope: MutableState<LocationSearchScope>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    locations: MutableState<List<LocationPOI>>,
    hasMoreData: MutableState<Boolean>
) {
    // These resets run before the request so loadLocations reads the base radius and not one left
    // from an earlier load.
    currentPage.setCurrentPage(1)
    currentRadiusMeters.setCurrentRadius(baseRadius)
    seenLocationIds.clear()
    currentLocation.setCurrentLocation(getCurrentLocation(context))
    // The keyword is trimmed. On success, seenLocationIds is rebuilt from the returned items
    // through locationKey so it matches the list being stored, and the page is set back to 1
    // again.
    loadLocations(
        context = context,
        keyword = searchText.readSearchText().trim(),
        location = currentLocation.readCurrentLocation(),
        scope = selectedScope.readSelectedScope(),
        radiusMeters = currentRadiusMeters.readCurrentRadius(),
        pageSize = pageSize,
        onLoadingChange = { isLoadingValue -> isLoading.setLoading(isLoadingValue) },
        onErrorChange = { errorValue -> errorMessage.setErrorMessage(errorValue) },
        onLocationUpdated = { locationValue -> currentLocation.setCurrentLocation(locationValue) },
        onSuccess = { items, hasMore ->
            seenLocationIds.clear()
            seenLocationIds.addAll(items.map(::locationKey))
            locations.setLocations(items)
            hasMoreData.setHasMoreData(hasMore)
            currentPage.setCurrentPage(1)
        }
    )
}
