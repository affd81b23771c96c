/*
 * Turns a per-item key function into a lookup by index.
 */
package com.dalrorel.ty.ui.profile

// 按索引取出条目并计算其 key
class DraftListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
