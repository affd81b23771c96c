/*
 * Fetches edit information for the post held in the state and returns null instead of propagating
 * any thrown exception.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.PostEditInfoResponse
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Post

/**
 * 获取当前帖子的编辑信息；请求失败时返回 null。
 */
internal suspend fun requestPostEditInfo(
    apiService: ApiService,
    currentPost: MutableState<Post>,
): ApiResponse<PostEditInfoResponse>? =
    runCatching {
        // The id is read when the call starts, so a later change to currentPost does not affect
        // this request.
        apiService.getPostEditInfo(currentPost.value.id)
    }.getOrNull()
