package com.dalrorel.ty.ui.profile

/**
 * Maps an index in [items] to the key that [key] gives for the item at that index.
 */
internal class ProfileItemKey(private val key: (item: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index outside items throws IndexOutOfBoundsException; null items still reach key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
