/*
 * Suspending entry point for the first page of comments, which passes every state holder straight
 * to loadComments and adds no logic of its own.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import kotlinx.coroutines.CoroutineScope

suspend fun loadInitialComments(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    apiService: ApiService,
    postId: Long,
    page: MutableState<Int>,
    comments: MutableState<List<Comment>>,
    isInitialLoading: MutableState<Boolean>
) {
    // Arguments go by name, so a change in loadComments' parameter order cannot silently swap the
    // same-typed states isLoading, hasMore and isInitialLoading.
    loadComments(
        scope = scope,
        isLoading = isLoading,
        hasMore = hasMore,
        apiService = apiService,
        postId = postId,
        page = page,
        comments = comments,
        isInitialLoading = isInitialLoading
    )
}
