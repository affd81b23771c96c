/*
 * Adapts a per-item content type function to a per-index lookup over items.
 */
package com.dalrorel.ty.ui.order

internal class OrderItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
