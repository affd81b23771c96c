package com.dalrorel.ty.ui.trip

internal class IndexedItemPlaceholderFunction(private val items: List<Any>) : (Int) -> Any? {
    // Reads the item at the index, then always yields null.
    override fun invoke(i: Int) = items[i].let { null }
}
