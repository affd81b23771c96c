package com.dalrorel.ty.ui.accessories

/** Maps a list index to the caller-supplied item key. */
internal class ItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
