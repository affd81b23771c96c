/*
 * Fetches the post a detail module points to and puts it into the shared selected-post state. It
 * shows a warning instead when the call throws, fails or returns no post.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadRelatedPost(
    module: ActiveDetailModule,
    selectedRelatedPost: MutableState<Post?>,
) {
    runCatching {
        DalrorelApplication.apiService.fetchPostDetail(module.targetId?.toLong() ?: 0L)
    }.onSuccess { response ->
        val post = response.data?.data
        if (response.isSuccess && post != null) {
            // The state is only written on success, so an earlier selection stays in place on
            // failure.
            selectedRelatedPost.value = post
        } else {
            NotificationManager.showWarning(
                "打开动态失败",
                response.message.ifBlank { "请稍后重试" }
            )
        }
    }.onFailure { error ->
        NotificationManager.showWarning(
            "打开动态失败",
            error.message ?: "请稍后重试"
        )
    }
}
