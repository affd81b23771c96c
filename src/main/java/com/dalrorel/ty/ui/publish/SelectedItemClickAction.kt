/*
 * Binds a fixed item to a click callback as a no-argument action.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.MediaItem

internal class SelectedItemClickAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
