/*
 * Maps a list index to the key computed from that element.
 */
package com.dalrorel.ty.ui.trip

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
