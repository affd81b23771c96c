/*
 * Maps a lazy-list index to the key of the tab at that index.
 */
package com.dalrorel.ty.ui.detail

class ContactTabItemKey(private val key: (ContactTab) -> Any, private val items: List<ContactTab>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
