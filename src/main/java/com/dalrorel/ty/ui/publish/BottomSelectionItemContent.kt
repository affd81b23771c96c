/*
 * Renders the selected media item at a given list index, passing callbacks that report that item
 * when it is clicked or deleted.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrorel.ty.data.api.MediaItem

class BottomSelectionItemContent(
    private val items: List<MediaItem>,
    private val onItemClick: (MediaItem) -> Unit,
    private val onItemDelete: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SelectedMediaItemView(
            item = item,
            index = index + 1,
            onClick = { onItemClick(item) },
            onDelete = { onItemDelete(item) }
        )
    }
}
