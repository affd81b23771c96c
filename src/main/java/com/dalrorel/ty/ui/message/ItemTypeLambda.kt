/*
 * Gives every list index a null content type; reading items[index] still rejects an out-of-range
 * index.
 */
package com.dalrorel.ty.ui.message

/** 列表项内容类型：不区分类型，恒为 null */
private class ItemTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
