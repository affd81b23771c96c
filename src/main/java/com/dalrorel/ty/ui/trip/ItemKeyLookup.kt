/*
 * Turns an index into a key by applying key to items[index]; an out-of-range index throws.
 */
package com.dalrorel.ty.ui.trip

private class ItemKeyLookup(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
