/*
 * Fetches details for the post held in the state and returns null instead of propagating any
 * thrown exception.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostDetailResponse

/**
 * 获取当前帖子的详情；请求失败时返回 null。
 */
internal suspend fun requestPostDetail(
    apiService: ApiService,
    currentPost: MutableState<Post>,
): ApiResponse<PostDetailResponse>? =
    runCatching {
        // The id is read when the call starts, so a later change to currentPost does not affect
        // this request.
        apiService.fetchPostDetail(currentPost.value.id)
    }.getOrNull()
