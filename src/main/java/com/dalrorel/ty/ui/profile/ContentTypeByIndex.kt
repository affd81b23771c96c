/*
 * Adapts a content-type function to index lookups by applying it to items[index].
 */
package com.dalrorel.ty.ui.profile

/** 按索引取出列表项，并返回其内容类型 */
private class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
