/*
 * Turns a list index into an item key by calling key on items[index].
 */
package com.dalrorel.ty.ui.profile

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
