/*
 * Sends a like toggle for the post. Only when the server reports success does it flip the local
 * liked flag, adjust the count by one and broadcast the new pair through LikeStatusManager. Failed
 * responses and exceptions leave both states unchanged.
 */
package com.dalrorel.ty.ui.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.LikeStatusManager

suspend fun toggleLikeRequest(
    post: Post,
    apiService: ApiService,
    context: Context,
    isLikedState: MutableState<Boolean>,
    likeCountState: MutableState<Int>
) {
    try {
        println("💖 [VideoPage] 调用API: toggleLike(postId=${post.id})")
        val response = apiService.toggleLike(post.id, 1)
        println("💖 [VideoPage] API响应: success=${response.isSuccess}, code=${response.code}")

        if (response.isSuccess) {
            // Old values are captured before the states change so the log lines can show before
            // and after.
            val isCurrentlyLiked = isLikedState.value
            val currentCount = likeCountState.value

            val newLiked = !isCurrentlyLiked
            isLikedState.value = !isLikedState.value
            // The delta follows the new state, not the server's count: liking from 5 gives 6, and
            // unliking from 5 gives 4.
            val countDelta = if (!newLiked) -1 else 1
            likeCountState.value = likeCountState.value + countDelta

            println("💖 [VideoPage] 状态更新:")
            println("💖 [VideoPage]   isLiked: $isCurrentlyLiked → ${isLikedState.value}")
            println("💖 [VideoPage]   count: $currentCount → ${likeCountState.value}")
            println("💖 [VideoPage]   图标: ${if (isLikedState.value) "ic_heart (实心红色)" else "ic_heart_off (空心白色)"}")

            LikeStatusManager.broadcastLikeStatusChange(context, post.id, isLikedState.value, likeCountState.value)
            println("💖 [VideoPage] 广播状态完成")
            println("💖 [VideoPage] =========================================")
        }
    } catch (e: Exception) {
        println("❌ [VideoPage] 点赞失败: ${e.message}")
        e.printStackTrace()
    }
}
