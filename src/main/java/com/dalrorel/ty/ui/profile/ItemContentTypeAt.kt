/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.dalrorel.ty.ui.profile

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
