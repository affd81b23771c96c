/*
 * Draws one media grid cell from an index. It works out the cell's selected state, disabled state
 * and selection order from the supplied list and lookups, and passes clicks on with that cell's
 * item.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dalrorel.ty.data.api.MediaItem

class MediaGridItemContent(
    private val items: List<MediaItem>,
    private val selectedItems: List<MediaItem>,
    private val isItemDisabled: (MediaItem) -> Boolean,
    private val getSelectionOrder: (MediaItem) -> Int?,
    private val onItemClick: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Selection matches by id, not by object equality, so a different object with the same id
        // counts as selected.
        val isSelected = selectedItems.any { it.id == item.id }
        val isDisabled = isItemDisabled(item)
        val selectionOrder = getSelectionOrder(item)
        MediaItemView(
            item = item,
            isSelected = isSelected,
            isDisabled = isDisabled,
            selectionOrder = selectionOrder,
            onClick = { onItemClick(item) }
        )
    }
}
