/*
 * Maps a list index to the content type of the item at that index; an index outside items throws.
 */
package com.dalrorel.ty.ui.detail

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(args: Int): Any? = contentType(items[args])
}
