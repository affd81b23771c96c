/*
 * Collects last-visible indices and calls onLoadMore near the end of details.
 */
package com.dalrorel.ty.ui.wallet

import com.dalrorel.ty.data.api.IntegralDetailItem
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val details: List<IntegralDetailItem>,
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // 最后可见项接近列表末尾（剩余不足 3 项）时加载下一页
        if (value >= details.size - 3 && hasMore && !isLoadingMore) {
            onLoadMore()
        }
    }
}
