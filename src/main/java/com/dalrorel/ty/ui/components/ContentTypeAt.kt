/*
 * Turns a per-item content-type function into a lookup by index over the item list.
 */
package com.dalrorel.ty.ui.components

private class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
