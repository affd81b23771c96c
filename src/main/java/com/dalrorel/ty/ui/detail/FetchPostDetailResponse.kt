/*
 * Loads a post's detail through the application-wide API service and returns null if the call
 * throws.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.PostDetailResponse

suspend fun fetchPostDetailResponse(
    postId: Long
): ApiResponse<PostDetailResponse>? {
    // runCatching catches every Throwable, including cancellation.
    return runCatching {
        DalrorelApplication.apiService.fetchPostDetail(postId)
    }.getOrNull()
}
