/*
 * Calls the copy endpoint for a plan. When the response succeeds with data, it switches the editor
 * to the copied detail and reloads it in private mode. Every outcome ends by clearing the
 * read-only loading flag and hiding the loading notification.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.TripPlanEditorViewModel

/**
 * Runs the explicit public-trip copy action and leaves editing on the returned private plan.
 */
internal suspend fun copyPublicTripPlanAction(
    planId: Long,
    viewModel: TripPlanEditorViewModel,
    loadingId: String,
    editorDetail: MutableState<TripPlanDetail?>,
    localReadOnlyPrimaryLoading: MutableState<Boolean>
) {
    try {
        val response = DalrorelApplication.apiService.copyPublicTripPlan(planId)
        val copiedDetail = response.data
        // The success flag and a non-null payload are both needed; a success without data goes to
        // the error branch.
        if (response.isSuccess && copiedDetail != null) {
            NotificationManager.showSuccess("\u5df2\u590d\u5236\u5230\u6211\u7684\u884c\u7a0b")
            editorDetail.value = copiedDetail
            // Reloads by the copy's own id, not planId, so later loads and edits target the
            // private copy.
            viewModel.loadDetail(copiedDetail.id, true, TripPlanEditorViewModel.DetailMode.Private)
        } else {
            NotificationManager.showError(
                title = "\u590d\u5236\u5931\u8d25",
                message = response.message.ifBlank { "\u590d\u5236\u884c\u7a0b\u5931\u8d25" }
            )
        }
    } catch (e: Exception) {
        NotificationManager.showError(
            title = "\u590d\u5236\u5931\u8d25",
            message = e.message ?: "\u590d\u5236\u884c\u7a0b\u5931\u8d25"
        )
    } finally {
        // Runs in finally, so the flag and notification are cleared even after a thrown exception.
        localReadOnlyPrimaryLoading.value = false
        NotificationManager.hideNotification(loadingId)
    }
}
