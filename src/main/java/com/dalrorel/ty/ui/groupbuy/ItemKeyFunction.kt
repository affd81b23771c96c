/*
 * Turns a per-item key function into one that looks items up by index.
 */
package com.dalrorel.ty.ui.groupbuy

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
