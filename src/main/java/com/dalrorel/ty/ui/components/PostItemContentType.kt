/*
 * Gives the content type for a list item by its index.
 */
package com.dalrorel.ty.ui.components

/**
 * 按索引取列表项的 contentType，始终为 null
 */
class PostItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * items[index] is still read, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
