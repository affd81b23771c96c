package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

/**
 * 网格列表项的内容类型提供者
 *
 * @property contentType 获取 contentType 的函数
 * @property items 数据列表
 */
private class ProvinceGridContentType(
    private val contentType: (Region4Level) -> Any?,
    private val items: List<Region4Level>
) : (Int) -> Any? {
    /**
     * Same index rule as the key provider: the content type comes from items at this index.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
