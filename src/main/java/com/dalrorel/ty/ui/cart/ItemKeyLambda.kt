/*
 * Turns an item-based key function into index lookup through items[index].
 */
package com.dalrorel.ty.ui.cart

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
