/*
 * Reads the post detail and stores its video URL in actualVideoUrlState, using an empty string
 * when the URL is null.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post

suspend fun fetchVideoUrl(
    apiService: ApiService,
    post: Post,
    actualVideoUrlState: MutableState<String>
) {
    try {
        val response = apiService.fetchPostDetail(post.id)
        // On a non-200 code, missing data or an exception, the state keeps its previous value.
        if (response.code == 200 && response.data?.data != null) {
            val postData = response.data!!.data!!
            val realVideoUrl = postData.videoUrl ?: ""
            setActualVideoUrl(actualVideoUrlState, realVideoUrl)
            println("✅ [VideoPage] 从详情API获取videoUrl: ${actualVideoUrl(actualVideoUrlState)}")
        }
    } catch (e: Exception) {
        println("❌ [VideoPage] 获取详情失败: ${e.message}")
    }
}
