package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

/**
 * 列表项的内容类型提供者
 *
 * @property contentType 获取 contentType 的函数
 * @property items 数据列表
 */
private class CityGridContentType(
    private val contentType: (Region4Level) -> Any?,
    private val items: List<Region4Level>
) : (Int) -> Any? {
    /**
     * The index must be below items.size; the function's result becomes the item's content type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
