/*
 * Feeds the list's last visible index to a LoadMoreCollector, which decides when to page.
 */
package com.dalrorel.ty.ui.wallet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.dalrorel.ty.data.api.IntegralDetailItem

suspend fun observeLoadMore(
    listState: LazyListState,
    details: List<IntegralDetailItem>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit
) {
    // An empty viewport yields 0; collection suspends until cancelled, and the three state values
    // stay fixed throughout.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
        .collect(
            LoadMoreCollector(
                details = details,
                hasMore = hasMore,
                isLoadingMore = isLoadingMore,
                onLoadMore = onLoadMore
            )
        )
}
