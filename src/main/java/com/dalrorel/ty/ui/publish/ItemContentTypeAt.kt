/*
 * Adapts a per-location content-type function into a lookup by list index; an index outside the
 * list throws.
 */
package com.dalrorel.ty.ui.publish

internal class ItemContentTypeAt(
    private val contentType: (QuickLocation) -> Any?,
    private val items: List<QuickLocation>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
