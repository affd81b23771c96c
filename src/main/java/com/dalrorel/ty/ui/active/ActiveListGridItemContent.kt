/*
 * Renders one staggered-grid cell: it looks up the item by index and shows its card with a click
 * callback. The same cell also asks for the next page of data.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.dalrorel.ty.data.api.ActiveListItem

private class ActiveListGridItemContent(
    private val items: List<ActiveListItem>,
    private val onActivityClick: (ActiveListItem) -> Unit,
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val onLoadMore: (ActiveListItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val active = items[index]
        ActiveListCard(
            item = active,
            onClick = { onActivityClick(active) }
        )
        if (hasMore && !isLoadingMore) {
            // Keyed on aid, so the load request fires when this cell composes while paging is
            // open. It fires again only if the cell's item or the paging flags change.
            LaunchedEffect(active.aid) {
                onLoadMore(active)
            }
        }
    }
}
