/*
 * Maps a list index to the key that key computes for the item there.
 */
package com.dalrorel.ty.ui.components

private class ItemKeyLookup2(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
