/*
 * Fetches a trip plan by id. When the response succeeds and carries data, the plan is converted to
 * a normalized share draft and copied into the screen's state holders through adoptTripDraft.
 * isLoadingPlan is true while the request runs.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.toShareDraft

internal suspend fun loadTripPlanDetail(
    isLoadingPlan: MutableState<Boolean>,
    currentPlanId: Long,
    tripDraft: MutableState<TripPlanShareDraft>,
    title: MutableState<String>,
    introText: MutableState<String>,
    selectedLocation: MutableState<PublishLocation>,
    posterUrls: MutableState<List<String>>,
    coverUrl: MutableState<String>,
    detailUrls: MutableState<List<String>>
) {
    isLoadingPlan.value = true
    // runCatching absorbs a failed request, so isLoadingPlan is still cleared and the existing
    // state is left unchanged.
    runCatching {
        DalrorelApplication.apiService.getTripPlanDetail(currentPlanId)
    }.onSuccess { response ->
        val detail = response.data
        if (response.isSuccess && detail != null) {
            adoptTripDraft(
                tripDraft,
                title,
                introText,
                selectedLocation,
                posterUrls,
                coverUrl,
                detailUrls,
                detail.toShareDraft().normalized()
            )
        }
    }
    isLoadingPlan.value = false
}
