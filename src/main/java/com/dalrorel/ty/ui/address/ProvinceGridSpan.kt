/*
 * Adapts a per-item span function to the index-based form a lazy grid expects, looking the item up
 * in the list before delegating.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dalrorel.ty.data.region.Region4Level

/**
 * 网格列表项的跨列提供者
 *
 * 按索引取出列表项，并用 [span] 计算其跨列数。
 *
 * @property span 计算跨列的函数
 * @property items 数据列表
 */
private class ProvinceGridSpan(
    private val span: (LazyGridItemSpanScope, Region4Level) -> GridItemSpan,
    private val items: List<Region4Level>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, and the index must be within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
