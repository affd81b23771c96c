/*
 * Maps a lazy-list index to the content type of the tab at that index.
 */
package com.dalrorel.ty.ui.detail

class ContactTabItemContentType(
    private val contentType: (ContactTab) -> Any?,
    private val items: List<ContactTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
