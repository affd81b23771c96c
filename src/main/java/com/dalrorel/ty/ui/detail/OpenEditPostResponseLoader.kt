/*
 * Fetches edit info for one post through the application's shared API service, turning any thrown
 * error into null.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.PostEditInfoResponse
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Post

internal class OpenEditPostResponseLoader(
    private val target: Post
) {
    /**
     * Sends only target.id; a null result means the call threw, so callers must handle null before
     * reading the response.
     */
    suspend fun load(): ApiResponse<PostEditInfoResponse>? {
        return try {
            DalrorelApplication.apiService.getPostEditInfo(this.target.id)
        } catch (_: Throwable) {
            null
        }
    }
}
