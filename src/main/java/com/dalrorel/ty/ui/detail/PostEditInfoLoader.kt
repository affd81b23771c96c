/*
 * Fetches a post's edit info by id. runCatching turns any exception, cancellation included, into
 * null, so null means the call threw and carries no cause.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.PostEditInfoResponse
import com.dalrorel.ty.data.model.ApiResponse

class PostEditInfoLoader(private val apiService: ApiService, private val postId: Long) {
    suspend operator fun invoke(): ApiResponse<PostEditInfoResponse>? =
        runCatching { apiService.getPostEditInfo(postId) }.getOrNull()
}
