/*
 * Draws one row of a paged video search list and, when that row is the last loaded result, starts
 * loading the next page through shared search state. A click on the row forwards its post to the
 * selection callback.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.CoroutineScope

internal class LockChimeVideoSearchItemContent(
    private val items: List<Post>,
    private val onVideoSelected: (Post) -> Unit,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val results: MutableState<List<Post>>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val searchText: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scopeInner: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Remembered per item and callback, so recompositions hand the row the same click lambda.
        val openItem = remember(item, onVideoSelected) {
            {
                onVideoSelected(item)
            }
        }
        LockChimeVideoResultRow(
            item = item,
            onClick = openItem
        )
        // Load the next page once the last result row is shown
        if (index != results.value.lastIndex || !hasMore.value || isLoading.value) return
        // Keyed only on item.id, so the load starts once per last row; the remembered load object
        // is the effect's block and is rebuilt only when scope or apiService change.
        LaunchedEffect(
            item.id,
            remember(scope, apiService) {
                LockChimeVideoSearchLoadEffect(
                    scope = scope,
                    isLoading = isLoading,
                    hasMore = hasMore,
                    page = page,
                    searchText = searchText,
                    apiService = apiService,
                    results = results
                )
            }
        )
    }
}
