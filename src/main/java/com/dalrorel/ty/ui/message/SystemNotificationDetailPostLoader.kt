/*
 * Fetches one post by id and opens it by setting one of two Compose states, video or image; a
 * missing post or a thrown exception shows a warning instead.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadSystemNotificationDetailPost(
    apiService: ApiService,
    pid: Long,
    activeVideoPost: MutableState<Post?>,
    activeImagePost: MutableState<Post?>
) {
    try {
        val response = apiService.fetchPostDetail(pid)
        // A failed response and a successful one without nested data both count as missing.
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
        NotificationManager.showWarning("跳转失败", error.message ?: "帖子不存在")
    }
}
