/*
 * Adapts an (index, item) key function to a lookup by index alone, over items.
 */
package com.dalrorel.ty.ui.car

internal class ItemsIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
