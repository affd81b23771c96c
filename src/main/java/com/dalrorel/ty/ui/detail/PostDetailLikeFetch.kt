/*
 * Reads the post detail and copies its like flag, like count and share count into the given
 * states. A non-200 code, missing nested data or an exception leaves all three states untouched.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post

suspend fun fetchPostDetailLikeState(
    apiService: ApiService,
    post: Post,
    isLikedState: MutableState<Boolean>,
    likeCountState: MutableState<Int>,
    shareCountState: MutableState<Int>
) {
    try {
        val response = apiService.fetchPostDetail(post.id)
        if (response.code == 200 && response.data?.data != null) {
            val postData = response.data!!.data!!
            // isLike means liked only when it equals 1; null or any other value means not liked.
            setIsLiked(isLikedState, (postData.isLike ?: 0) == 1)
            setLikeCount(likeCountState, postData.likeCount)
            setShareCount(shareCountState, postData.shareCount)
            println("✅ [VideoPage] 从详情API获取isLike状态: isLiked=${isLiked(isLikedState)}, likeCount=${likeCount(likeCountState)}")
        } else {
            println("❌ [VideoPage] 详情API响应异常: code=${response.code}")
        }
    } catch (e: Exception) {
        println("❌ [VideoPage] 获取详情失败: ${e.message}")
        e.printStackTrace()
    }
}
