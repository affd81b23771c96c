package com.dalrorel.ty.ui.detail

// Maps a lazy list index to the key of the item at that position.
class CommerceMessagePickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws; the key function receives the
     * item itself, not the index.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
