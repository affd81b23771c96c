/*
 * Maps a list index to the content type of the item there.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.MediaItem

class MediaGridContentType(
    private val contentType: (MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
