/*
 * Loads a post by id and routes it into either the video or the image state, so only one viewer
 * opens; failures end in a warning.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadSystemNotificationPostFirst(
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
        // Only isVideo equal to 1 picks video; 0 or any other value opens the image state.
        if (post.isVideo == 1) {
            activeVideoPost.value = post
        } else {
            activeImagePost.value = post
        }
    } catch (error: Exception) {
        NotificationManager.showWarning("跳转失败", error.message ?: "帖子不存在")
    }
}
