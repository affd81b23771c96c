/*
 * Turns a per-location key function into a lookup by list index.
 */
package com.dalrorel.ty.ui.publish

internal class ItemKeyAt(
    private val key: (QuickLocation) -> Any,
    private val items: List<QuickLocation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
