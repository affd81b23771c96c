/*
 * Binds a fixed item to a delete callback as a no-argument action.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.MediaItem

internal class SelectedItemDeleteAction(
    private val onItemDelete: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onItemDelete(item)
}
