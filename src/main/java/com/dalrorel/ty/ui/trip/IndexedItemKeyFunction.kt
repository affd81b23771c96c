/*
 * Turns an index into a key built from that index and its item.
 */
package com.dalrorel.ty.ui.trip

internal class IndexedItemKeyFunction(private val key: (Int, Any) -> Any,
                                      private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
