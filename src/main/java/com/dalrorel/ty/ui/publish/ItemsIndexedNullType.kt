package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.MediaItem

/**
 * Gives every row a null content type, so all rows share one type.
 */
class ItemsIndexedNullType(
    private val items: List<MediaItem>
) : (Int) -> Any? {
    // The item is still read so an out-of-range index fails; the content type is always null.
    override fun invoke(index: Int): Nothing? = null.also { items[index] }
}
