/*
 * Runs one post search for a fixed keyword and page, turning any thrown error into a null
 * response.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.CoroutineScope

internal class LockChimeVideoSearchLoadResponse(
    private val apiService: ApiService,
    private val keyword: String,
    private val targetPage: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): ApiResponse<List<Post>>? {
        return try {
            apiService.searchPosts(keyword, targetPage, 20, 1)
        } catch (_: Throwable) {
            // Callers must treat null as a failed request, since no error detail reaches them.
            null
        }
    }
}
