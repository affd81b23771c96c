/*
 * Restarts the location search from the first page: it resets page and radius, fetches the device
 * location, then calls loadLocations with a snapshot of the current inputs. Results come back
 * through callbacks that write into the shared MutableState holders. seenLocationIds is cleared
 * first and refilled with the keys of the loaded batch.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.location.Location

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.LocationPOI

private suspend fun publishLocationPickerLoad(
    baseRadiusMeters: Int,
    seenLocationIds: MutableSet<String>,
    context: Context,
    pageSize: Int,
    currentPage: MutableState<Int>,
    currentRadiusMeters: MutableState<Int>,
    currentLocation: MutableState<Location?>,
    searchText: MutableState<String>,
    selectedScope: MutableState<LocationSearchScope>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    locations: MutableState<List<LocationPOI>>,
    hasMoreData: MutableState<Boolean>
) {
    // Page and radius are reset before they are read, so the snapshot taken below uses page 1 and
    // the base radius.
    writePage(currentPage, 1)
    writeRadiusMeters(currentRadiusMeters, baseRadiusMeters)
    seenLocationIds.clear()
    writeCurrentLocation(
        currentLocation,
        getCurrentLocation(context)
    )
    // Trimming keeps padding out of the query, so "  cafe " is sent as "cafe".
    val normalizedSearchText = readSearchText(searchText).trim()
    val loadingLocation = readCurrentLocation(currentLocation)
    val loadingScope = readSelectedScope(selectedScope)
    val loadingRadius = readRadiusMeters(currentRadiusMeters)
    val onLoadingChanged = { loading: Boolean ->
        writeIsLoading(isLoading, loading)
    }
    val onErrorChanged = { message: String ->
        writeErrorMessage(errorMessage, message)
    }
    val onCurrentLocation = { location: Location? ->
        writeCurrentLocation(currentLocation, location)
    }
    // The loaded batch replaces the list instead of appending to it, and the page is set back to
    // 1.
    val onLocationsLoaded = { items: List<LocationPOI>, hasMore: Boolean ->
        seenLocationIds.clear()
        seenLocationIds.addAll(items.map(::locationKey))
        writeLocations(locations, items)
        writeHasMoreData(hasMoreData, hasMore)
        writePage(currentPage, 1)
    }
    loadLocations(
        context = context,
        searchText = normalizedSearchText,
        currentLocation = loadingLocation,
        selectedScope = loadingScope,
        radiusMeters = loadingRadius,
        pageSize = pageSize,
        onLoadingChanged = onLoadingChanged,
        onErrorChanged = onErrorChanged,
        onCurrentLocation = onCurrentLocation,
        onLocationsLoaded = onLocationsLoaded
    )
}
