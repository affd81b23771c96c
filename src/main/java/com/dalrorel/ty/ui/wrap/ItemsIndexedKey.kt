/*
 * Adapts a key function that takes both index and item into an index-only key lookup.
 */
package com.dalrorel.ty.ui.wrap

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
