/*
 * Turns a per-item content-type lambda into an index-based lookup over the given list.
 */
package com.dalrorel.ty.ui.active

private class ActiveDetailItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
