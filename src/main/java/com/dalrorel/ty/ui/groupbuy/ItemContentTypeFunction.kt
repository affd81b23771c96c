/*
 * Turns a per-item content-type function into one that looks items up by list index.
 */
package com.dalrorel.ty.ui.groupbuy

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
