/*
 * Maps a lazy list index to its content type by applying contentType to items[index].
 */
package com.dalrorel.ty.ui.detail

private class TabItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun index(index: Int): Any? = contentType(items[index])

    override fun invoke(index: Int): Any? = index(index)
}
