package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import com.google.gson.JsonElement
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.ApiResponse

/**
 * Reads the states only when invoked, so the latest edits are sent.
 */
class PostEditSubmitter(
    private val apiService: ApiService,
    private val postId: Long,
    private val content: MutableState<String>,
    private val privacy: MutableState<Int>,
    private val location: MutableState<String>,
) {
    /**
     * Returns null on any thrown failure, including cancellation, so callers cannot tell network
     * errors from cancellation; a non-null result may still carry a server error.
     */
    suspend operator fun invoke(): ApiResponse<JsonElement>? =
        runCatching {
            apiService.editPost(
                postId,
                content.value,
                privacy = privacy.value,
                location = location.value,
            )
        }.getOrNull()
}
