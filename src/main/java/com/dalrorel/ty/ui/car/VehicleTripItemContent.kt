/*
 * Renders one trip row in a lazy list and fetches the next page once that row nears the end of the
 * loaded trips. The card's click passes the trip id to the caller. A launched effect calls
 * loadTrips with reset false, updating paging state holders (hasMore, isLoadingMore, trips, total)
 * that the caller owns.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.viewmodel.CarViewModel

@Composable
internal fun LazyItemScope.VehicleTripItemContent(
    items: List<VehicleTripSession>,
    onOpenTripDetail: (Long) -> Unit,
    viewModel: CarViewModel,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    trips: androidx.compose.runtime.MutableState<List<VehicleTripSession>>,
    isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    isLoadingInitial: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    total: androidx.compose.runtime.MutableState<Int>,
    index: Int,
) {
    // Throws if index is outside items, so the caller must pass a position taken from this list.
    val trip = items[index]
    VehicleTripJourneyCard(
        trip = trip,
        onClick = { onOpenTripDetail(trip.id) },
        primaryActionLabel = if (trip.isActive) "进行中" else "查看轨迹",
    )
    // 接近列表末尾时加载下一页
    // Keys restart the effect when the list grows or the hasMore flag changes, so each new tail
    // position can request one more page.
    LaunchedEffect(index, trips.value.size, hasMore.value) {
        // With 20 trips loaded, indexes 17 to 19 pass the check; isLoadingMore skips the call
        // while a page request is already marked in progress.
        if (hasMore.value && index >= trips.value.size - 3 && !isLoadingMore.value) {
            loadTrips(
                viewModel = viewModel,
                pageSize = pageSize,
                isLoadingInitial = isLoadingInitial,
                errorMessage = errorMessage,
                hasMore = hasMore,
                isLoadingMore = isLoadingMore,
                trips = trips,
                total = total,
                reset = false,
            )
        }
    }
}
