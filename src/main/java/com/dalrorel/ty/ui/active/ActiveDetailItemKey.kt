/*
 * Turns a per-item key lambda into an index-based key lookup over the list.
 */
package com.dalrorel.ty.ui.active

private class ActiveDetailItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
