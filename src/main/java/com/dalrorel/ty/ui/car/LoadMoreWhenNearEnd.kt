package com.dalrorel.ty.ui.car

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.dalrorel.ty.data.api.IntegralDetailItem

/**
 * 监听滚动到底部并触发加载更多
 * @param listState 列表状态
 * @param details 当前数据列表
 * @param hasMore 是否还有更多数据
 * @param isLoadingMore 是否正在加载更多
 * @param onLoadMore 加载更多回调
 */
suspend fun loadMoreWhenNearEnd(
    listState: LazyListState,
    details: List<IntegralDetailItem>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit
) {
    // 监听滚动到底部的逻辑
    snapshotFlow {
        // An empty visible list yields index 0, which with fewer than four details already meets
        // the threshold.
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }.collect { lastVisibleIndex ->
        // 当阅读到倒数第3个元素时，就触发加载下一页
        if (lastVisibleIndex >= details.size - 3 && hasMore && !isLoadingMore) {
            onLoadMore()
        }
    }
}
