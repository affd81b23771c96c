/*
 * Maps a list index to the content type computed from that element.
 */
package com.dalrorel.ty.ui.trip

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
