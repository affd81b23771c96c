/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.dalrorel.ty.ui.profile

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
