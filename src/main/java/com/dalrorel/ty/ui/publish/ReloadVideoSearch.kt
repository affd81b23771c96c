/*
 * Restarts the video search by running the shared page loader in non-append mode.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.CoroutineScope

internal suspend fun reloadVideoSearch(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    searchText: MutableState<String>,
    apiService: ApiService,
    results: MutableState<List<Post>>,
) {
    // Every state holder is passed through unchanged, and append is the only argument fixed here,
    // to false.
    loadVideoSearchPage(
        scope = scope,
        isLoading = isLoading,
        hasMore = hasMore,
        page = page,
        searchText = searchText,
        apiService = apiService,
        results = results,
        append = false,
    )
}
