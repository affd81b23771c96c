/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.dalrorel.ty.ui.components

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
