/*
 * Likes the post after a double-tap by calling the like endpoint. On success it updates the local
 * liked flag and count, then passes the new state to LikeStatusManager's broadcast.
 */
package com.dalrorel.ty.ui.detail

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.LikeStatusManager

suspend fun toggleLikeFromDoubleTap(
    apiService: ApiService,
    post: Post,
    context: Context,
    isLiked: MutableState<Boolean>,
    likeCount: MutableState<Int>
) {
    try {
        val response = apiService.toggleLike(
            tid = post.id,
            ttype = 1
        )
        if (response.isSuccess) {
            // The flag is set to true rather than inverted, whatever its earlier value.
            isLiked.value = true
            // The broadcast reads the count after this increment, so it carries the new number.
            likeCount.value++
            LikeStatusManager.broadcastLikeStatusChange(
                context = context,
                postId = post.id,
                isLiked = true,
                likeCount = likeCount.value
            )
            println("✅ 双击点赞成功，count=${likeCount.value}")
        }
    } catch (e: Exception) {
        // Errors are only logged, and the liked flag and count stay unchanged.
        println("❌ 双击点赞失败: ${e.message}")
        e.printStackTrace()
    }
}
