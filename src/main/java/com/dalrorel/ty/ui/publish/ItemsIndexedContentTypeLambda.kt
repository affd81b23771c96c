package com.dalrorel.ty.ui.publish

/**
 * Content type lookup for a list position; every item uses the default (null) type.
 */
class ItemsIndexedContentTypeLambda<T>(private val items: List<T>) : Function1<Int, Nothing?> {
  override operator fun invoke(index: Int): Nothing?  {
    // Read only for its bounds check, so a bad index throws here, as it does for the key lookup.
    items[index]
    return null
  }
}
