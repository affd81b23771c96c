/*
 * Adapts a per-item key function to a per-index lookup over items.
 */
package com.dalrorel.ty.ui.order

internal class OrderItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
