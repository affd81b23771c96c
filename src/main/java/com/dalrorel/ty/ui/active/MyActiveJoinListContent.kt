package com.dalrorel.ty.ui.active

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.dalrorel.ty.data.api.MyActiveJoinListItem

public class MyActiveJoinListItemContent(
    private val items: List<MyActiveJoinListItem>,
    private val onItemClick: (MyActiveJoinListItem) -> Unit,
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val onLoadMore: (MyActiveJoinListItem) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
    // Throws IndexOutOfBoundsException if index is outside items.
    val item = items[index]
    // Only items with a positive jid can be opened; the others are shown dimmed.
    val enabled = item.jid > 0L
    // Keyed on callback and item so the lambda is rebuilt only when either changes.
    val onClick = remember(onItemClick, item) { { onItemClick(item) } }

    MyActiveJoinCard(
        item = item,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.55f)
    )

    // Request the next page once this item is composed while more pages remain.
    if (hasMore && !isLoadingMore) {
        // Keyed on jid, so recomposing the same item does not request another page; a new jid
        // restarts the effect.
        LaunchedEffect(item.jid) {
            onLoadMore(item)
        }
    }
}
}
