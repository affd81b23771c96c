/*
 * Maps a list index to the key of the item there.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.MediaItem

class MediaGridKey(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
