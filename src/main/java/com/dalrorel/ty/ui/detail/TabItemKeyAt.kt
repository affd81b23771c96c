/*
 * Maps a lazy list index to its key by applying key to items[index].
 */
package com.dalrorel.ty.ui.detail

private class TabItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun index(index: Int): Any? = key(items[index])

    override fun invoke(index: Int): Any? = index(index)
}
