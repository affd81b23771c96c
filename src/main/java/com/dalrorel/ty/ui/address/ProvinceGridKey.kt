package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

/**
 * 网格列表项的 key 提供者
 *
 * 按索引取出列表项，并用 [key] 计算其 key。
 *
 * @property key 计算 key 的函数
 * @property items 数据列表
 */
private class ProvinceGridKey(
    private val key: (Region4Level) -> Any,
    private val items: List<Region4Level>
) : (Int) -> Any {
    /**
     * The key is computed from the item at this index, so the list passed in must be the same one
     * the grid counts.
     */
    override fun invoke(index: Int) = key(items[index])
}
