package com.dalrorel.ty.ui.profile

// Maps a list index to the key of the item at that position.
class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the list throws; the key function receives elements that may be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
