/*
 * Turns an item-based content-type function into an index-based one through items[index].
 */
package com.dalrorel.ty.ui.cart

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
