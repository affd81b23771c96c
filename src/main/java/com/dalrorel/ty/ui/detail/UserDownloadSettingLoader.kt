/*
 * Fetches the post author's download setting by author id, returning null instead of throwing when
 * the request fails with an exception.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.UserDownloadSettingResponse
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Post

internal suspend fun loadUserDownloadSetting(
    apiService: ApiService,
    post: Post
): ApiResponse<UserDownloadSettingResponse>? {
    return runCatching { apiService.getUserSettingByUid(post.authorId) }.getOrNull()
}
