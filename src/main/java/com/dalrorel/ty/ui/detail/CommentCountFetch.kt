/*
 * Loads one batch of comments for the post and writes a total into commentCountState: top-level
 * comments plus their reply counts. A failed response or a thrown exception sets the count to 0.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post

suspend fun fetchCommentCount(
    apiService: ApiService,
    post: Post,
    commentCountState: MutableState<Int>
) {
    try {
        val response = apiService.getComments(post.id, "1", "0", 1, 20)
        if (response.isSuccess) {
            val comments = response.data ?: emptyList()
            // Example: comments with replyCount 2, null and 4 give 3 + 6 = 9; only comments
            // returned by this single call are counted.
            val totalCount = comments.size + comments.sumOf { it.replyCount ?: 0 }
            setCommentCount(commentCountState, totalCount)
            println("💬 [VideoPage] 从评论API获取真实评论数: $totalCount (顶级: ${comments.size}, 回复: ${totalCount - comments.size})")
        } else {
            setCommentCount(commentCountState, 0)
            println("❌ [VideoPage] 评论API失败: ${response.message}")
        }
    } catch (e: Exception) {
        println("❌ [VideoPage] 获取评论数失败: ${e.message}")
        e.printStackTrace()
        setCommentCount(commentCountState, 0)
    }
}
