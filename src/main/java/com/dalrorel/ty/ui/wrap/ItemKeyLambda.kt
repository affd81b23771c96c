/*
 * Turns a per-string key function into an index-based key over items.
 */
package com.dalrorel.ty.ui.wrap

internal class ItemKeyLambda(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
