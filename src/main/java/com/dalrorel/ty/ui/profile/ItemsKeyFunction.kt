/*
 * Turns a per-pair key lambda into an index lookup over a fixed pair list.
 */
package com.dalrorel.ty.ui.profile

internal class ItemsKeyFunction(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
