/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.dalrorel.ty.ui.components

class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
