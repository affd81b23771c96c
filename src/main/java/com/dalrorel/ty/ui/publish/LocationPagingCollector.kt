/*
 * Loads the next page of location search results when the list is scrolled near its end, drops
 * results whose key was already seen, and appends the rest to the shared list. All paging state
 * lives in MutableState objects and a set owned by the caller, so the list UI and this collector
 * read the same values. With local bounding on, a page with nothing new doubles the radius up to
 * 50000 m and restarts at page 1. With it off, such a page ends paging, and a failed search counts
 * as an empty page.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.LocationPOI
import kotlinx.coroutines.flow.FlowCollector

internal class LocationPagingCollector(
    private val context: Context,
    private val pageSize: Int,
    private val useLocalBoundForPaging: Boolean,
    private val hasMoreData: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentLocation: MutableState<Location?>,
    private val currentPage: MutableState<Int>,
    private val currentRadiusMeters: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val seenLocationIds: MutableSet<String>,
    private val locations: MutableState<List<LocationPOI>>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisibleIndex, totalItems) = value
        // Loads only near the end of the list. With 20 items, index 18 triggers a load and index
        // 17 does not. The isLoadingMore flag blocks a second load while one is running, and an
        // empty list never loads.
        if (totalItems <= 0 || lastVisibleIndex < totalItems - 2 || !hasMoreData.value || isLoadingMore.value) {
            return
        }
        if (currentLocation.value == null) {
            currentLocation.value = getCurrentLocation(context)
        }
        // With local bounding, paging needs a real position, so it stops here. Otherwise a newly
        // constructed Location is passed instead.
        val location = currentLocation.value ?: if (useLocalBoundForPaging) {
            Log.d("com.dalrorel.ty", "loadMore skipped: location null")
            return
        } else Location("")
        isLoadingMore.value = true
        val nextPage = currentPage.value + 1
        Log.d("com.dalrorel.ty", "loadMore start page=$nextPage radius=${currentRadiusMeters.value} keyword=${searchText.value.trim()}")
        val appended = try {
            searchAmapLocations(
                context = context,
                keyword = searchText.value.trim(),
                page = nextPage,
                pageSize = pageSize,
                currentLocation = location,
                useLocalBound = useLocalBoundForPaging,
                currentRadiusMeters = currentRadiusMeters.value
            )
        } catch (e: Exception) {
            AmapSearchResult(emptyList(), false)
        }
        Log.d("com.dalrorel.ty", "loadMore fetched size=${appended.items.size} hasMore=${appended.hasMore}")
        // Keep only results not shown yet
        val newItems = appended.items.filter { item: LocationPOI ->
            seenLocationIds.add(locationKey(item))
        }
        if (newItems.isNotEmpty()) {
            locations.value = locations.value + newItems
            currentPage.value = nextPage
            // With local bounding, paging stays open while the radius is under the cap, so a later
            // empty page can still widen the search.
            hasMoreData.value = if (useLocalBoundForPaging) appended.hasMore || currentRadiusMeters.value < 50000 else appended.hasMore
            Log.d("com.dalrorel.ty", "loadMore success size=${newItems.size} hasMore=${appended.hasMore}")
        } else if (!useLocalBoundForPaging) {
            hasMoreData.value = false
        } else {
            // Nothing new nearby: double the search radius (capped at 50000 m) and restart from page 1
            val expandedRadius = (currentRadiusMeters.value * 2).coerceAtMost(50000)
            // For example, 3000 becomes 6000 and 40000 is capped to 50000. At 50000 the radius
            // cannot grow, so paging ends.
            if (expandedRadius > currentRadiusMeters.value) {
                currentRadiusMeters.value = expandedRadius
                currentPage.value = 1
                Log.d("com.dalrorel.ty", "expand radius to $expandedRadius and reload page=1")
                val expanded = try {
                    searchAmapLocations(
                        context = context,
                        keyword = searchText.value.trim(),
                        page = 1,
                        pageSize = pageSize,
                        currentLocation = location,
                        useLocalBound = true,
                        currentRadiusMeters = expandedRadius
                    )
                } catch (e: Exception) {
                    AmapSearchResult(emptyList(), false)
                }
                val expandedNew = expanded.items.filter { item: LocationPOI ->
                    seenLocationIds.add(locationKey(item))
                }
                if (expandedNew.isNotEmpty()) {
                    locations.value = locations.value + expandedNew
                }
                // Stays true while the radius is under the cap, even if this widened search found
                // nothing new.
                hasMoreData.value = expanded.hasMore || expandedNew.isNotEmpty() || expandedRadius < 50000
                Log.d("com.dalrorel.ty", "expanded load size=${expandedNew.size} hasMore=${hasMoreData.value}")
            } else {
                hasMoreData.value = false
            }
        }
        // Reached only on paths that set the flag; the early returns above leave it untouched.
        isLoadingMore.value = false
    }
}
