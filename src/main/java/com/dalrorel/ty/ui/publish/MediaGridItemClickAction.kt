/*
 * Wraps a fixed item and its click callback as a no-argument action.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.MediaItem

internal class MediaGridItemClickAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
