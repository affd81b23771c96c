/*
 * Maps a lazy-list index to a key by passing items[index] to the key function.
 */
package com.dalrorel.ty.ui.components

internal class CustomContentDetailKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
