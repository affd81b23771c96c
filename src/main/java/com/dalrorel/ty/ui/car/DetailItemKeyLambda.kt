/*
 * Maps an index to its item's key, throwing when the key is null.
 */
package com.dalrorel.ty.ui.car

class DetailItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])!!
}
