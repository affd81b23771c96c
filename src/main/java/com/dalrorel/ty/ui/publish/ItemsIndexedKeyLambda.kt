package com.dalrorel.ty.ui.publish

/**
 * Maps a list position to the key produced by [key] for the item at that position.
 */
class ItemsIndexedKeyLambda<T>(private val key: (Int, T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any?  {
    // Throws IndexOutOfBoundsException if index is outside items.
    return key(index, items[index])
  }
}
