/*
 * Starts a fresh trip load by calling loadTrips with reset true, along with the caller's page size
 * and the shared holders for the loading flags, error message, paging flag and results.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.viewmodel.CarViewModel

/**
 * Differs from the tail-of-list load in VehicleTripItemContent only in passing reset true.
 */
internal suspend fun refreshVehicleTrips(
    viewModel: CarViewModel,
    pageSize: Int,
    isLoadingInitial: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    trips: androidx.compose.runtime.MutableState<List<VehicleTripSession>>,
    total: androidx.compose.runtime.MutableState<Int>,
) = loadTrips(
    viewModel = viewModel,
    pageSize = pageSize,
    isLoadingInitial = isLoadingInitial,
    errorMessage = errorMessage,
    hasMore = hasMore,
    isLoadingMore = isLoadingMore,
    trips = trips,
    total = total,
    reset = true,
)
