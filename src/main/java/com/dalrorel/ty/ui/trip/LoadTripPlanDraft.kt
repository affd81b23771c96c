/*
 * Loads the full detail of a chosen trip plan from the API, turns it into a normalized share draft
 * and spreads it across the caller's Compose state holders through adoptTripDraft, then closes the
 * plan picker. The loading flag is raised before the request and lowered after either outcome.
 * Exceptions thrown by the request are caught by runCatching, so the final reset still runs. Any
 * failure, thrown or reported, only shows an error notification and leaves the other state
 * unchanged.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.data.api.toShareDraft
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadTripPlanDraft(
    isLoadingPlan: MutableState<Boolean>,
    summary: TripPlanSummary,
    tripDraft: MutableState<TripPlanShareDraft>,
    title: MutableState<String>,
    introText: MutableState<String>,
    selectedLocation: MutableState<PublishLocation>,
    posterUrls: MutableState<List<String>>,
    coverUrl: MutableState<String>,
    detailUrls: MutableState<List<String>>,
    showPlanPicker: MutableState<Boolean>
) {
    isLoadingPlan.value = true
    runCatching { DalrorelApplication.apiService.getTripPlanDetail(summary.id) }
        .onSuccess { response ->
            val detail = response.data
            // Both the success flag and non-null data are required, so a success response with
            // null data falls to the error branch.
            if (response.isSuccess && detail != null) {
                adoptTripDraft(
                    tripDraft = tripDraft,
                    title = title,
                    introText = introText,
                    selectedLocation = selectedLocation,
                    posterUrls = posterUrls,
                    coverUrl = coverUrl,
                    detailUrls = detailUrls,
                    draft = detail.toShareDraft().normalized()
                )
                // The picker closes only after the draft is adopted, so a failed load leaves it
                // open for another choice.
                showPlanPicker.value = false
            } else {
                // The server's message is shown when present, otherwise the generic retry text.
                NotificationManager.showError(
                    title = "加载行程失败",
                    message = response.message ?: "请稍后重试"
                )
            }
        }
        .onFailure { error ->
            NotificationManager.showError(
                title = "加载行程失败",
                message = error.message ?: "请稍后重试"
            )
        }
    isLoadingPlan.value = false
}
