/*
 * Fetches page 1 of public trip plans, 20 per page, passing the current epoch milliseconds as
 * cacheBust so every request differs.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.api.TripPlanListResponse
import com.dalrorel.ty.data.model.ApiResponse

internal suspend fun MessageViewModel.fetchPublicTripPlans(): ApiResponse<TripPlanListResponse> {
    return apiService.getPublicTripPlans(
        page = 1,
        size = 20,
        cacheBust = System.currentTimeMillis().toString()
    )
}
