/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.dalrorel.ty.ui.detail

class ItemKeyLambda(
    private  val key: (Any?) -> Any,
    private  val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
