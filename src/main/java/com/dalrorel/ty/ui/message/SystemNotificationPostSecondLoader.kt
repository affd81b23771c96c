/*
 * Fetches a post by id and sets either the video or the image Compose state with it, leaving the
 * other state as it was.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadSystemNotificationPostSecond(
    apiService: ApiService,
    pid: Long,
    activeVideoPost: MutableState<Post?>,
    activeImagePost: MutableState<Post?>
) {
    try {
        val response = apiService.fetchPostDetail(pid)
        val post = if (response.isSuccess) response.data?.data else null
        if (post == null) {
            NotificationManager.showWarning("跳转失败", "帖子不存在")
            return
        }
        if (post.isVideo == 1) {
            activeVideoPost.value = post
        } else {
            activeImagePost.value = post
        }
    } catch (error: Exception) {
        // A thrown error shows its own message, falling back to the fixed not-found text when the
        // message is null.
        NotificationManager.showWarning("跳转失败", error.message ?: "帖子不存在")
    }
}
