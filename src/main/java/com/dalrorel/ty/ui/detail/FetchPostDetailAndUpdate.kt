/*
 * Refreshes the post from the server using its current id. Only when the response succeeds and
 * carries a post does it copy that post and its like and share figures into the given states.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post

/**
 * 从服务器获取最新的帖子详情并更新状态
 */
internal suspend fun fetchPostDetailAndUpdate(
    apiService: ApiService,
    postState: MutableState<Post>,
    isLikedState: MutableState<Boolean>,
    likeCountState: MutableState<Int>,
    shareCountState: MutableState<Int>
) {
    try {
        val postId = (postState.value).id
        val response = apiService.fetchPostDetail(postId)
        if (response.isSuccess && response.data?.data != null) {
            val detailedPost = response.data!!.data!!
            postState.value = detailedPost
            // An isLike of 1 means liked; null, 0 or any other value gives false.
            isLikedState.value = (detailedPost.isLike ?: 0) == 1
            likeCountState.value = detailedPost.likeCount
            shareCountState.value = detailedPost.shareCount
            println("✅ [ImageDetailScreen] 更新详情: isLiked=${isLikedState.value}, likeCount=${likeCountState.value}")
        }
    } catch (e: Exception) {
        // Failures are only logged, so every state keeps its previous value.
        e.printStackTrace()
    }
}
