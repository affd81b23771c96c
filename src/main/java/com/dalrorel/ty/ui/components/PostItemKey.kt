/*
 * Gives the key for a list item by its index.
 */
package com.dalrorel.ty.ui.components

/**
 * 按索引取列表项的 key
 */
class PostItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The key function gets the item itself; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
