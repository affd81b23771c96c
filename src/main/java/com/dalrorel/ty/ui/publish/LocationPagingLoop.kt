/*
 * Turns the list's scroll position and item count into a flow of pairs. Each new pair goes to a
 * LocationPagingCollector built from the same shared state, which decides whether to load more.
 * run keeps collecting for as long as its calling coroutine is active.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.location.Location
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.dalrorel.ty.data.api.LocationPOI
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

internal class LocationPagingLoop(
    private val listState: LazyListState,
    private val locations: MutableState<List<LocationPOI>>,
    private val context: Context,
    private val pageSize: Int,
    private val useLocalBoundForPaging: Boolean,
    private val hasMoreData: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentLocation: MutableState<Location?>,
    private val currentPage: MutableState<Int>,
    private val currentRadiusMeters: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val seenLocationIds: MutableSet<String>
) {
    suspend fun run() {
        // Emits (last visible index, item count) whenever the list scrolls or grows
        snapshotFlow {
            // Null while no item is laid out; filterNotNull drops such snapshots.
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            // Reading locations.value here makes the block re-run after a load appends items, not
            // only on scroll.
            val size = locations.value.size
            if (lastVisibleIndex != null) lastVisibleIndex to size else null
        }
            .filterNotNull()
            .distinctUntilChanged()
            .collect(LocationPagingCollector(
                context = context,
                pageSize = pageSize,
                useLocalBoundForPaging = useLocalBoundForPaging,
                hasMoreData = hasMoreData,
                isLoadingMore = isLoadingMore,
                currentLocation = currentLocation,
                currentPage = currentPage,
                currentRadiusMeters = currentRadiusMeters,
                searchText = searchText,
                seenLocationIds = seenLocationIds,
                locations = locations
            ))
    }
}
