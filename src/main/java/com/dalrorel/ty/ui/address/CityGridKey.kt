package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

/**
 * 列表项的 key 提供者
 *
 * @property key 计算 key 的函数
 * @property items 数据列表
 */
private class CityGridKey(
    private val key: (Region4Level) -> Any,
    private val items: List<Region4Level>
) : (Int) -> Any {
    /**
     * The key comes from items at this index; duplicate keys across items are not allowed by lazy
     * layouts.
     */
    override fun invoke(index: Int) = key(items[index])
}
