/*
 * Sends a post report off the main thread, then clears the caller's submitting flag and shows a
 * success or error notification. The dialog is dismissed only when the server reports success.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun postReportSubmit(
    onDismiss: () -> Unit,
    apiService: ApiService,
    post: Post,
    selectedReason: MutableState<ReportReason>,
    customContent: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    val response = withContext(Dispatchers.IO) {
        // Any exception from the call becomes a null response. That falls into the error branch
        // with the fallback message.
        runCatching {
            apiService.reportPost(
                post.authorId,
                post.id,
                selectedReason.value.value,
                customContent.value
            )
        }.getOrNull()
    }
    isSubmitting.value = false
    if (response?.isSuccess == true) {
        NotificationManager.showSuccess("举报成功", "感谢您的反馈，我们会尽快处理")
        onDismiss()
    } else {
        NotificationManager.showError("举报失败", response?.message ?: "提交失败")
    }
}
