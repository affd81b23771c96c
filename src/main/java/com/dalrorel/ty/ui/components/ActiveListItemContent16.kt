/*
 * Renders the lazy-list row at a given index for an active-list item, picking a title, subtitle
 * and image with fallbacks and passing them, with the selected type's title, to
 * NavigationTargetResultRow.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ActiveListItem

internal class ActiveListItemContent16(
    private val items: List<ActiveListItem>,
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val selectedType: MutableState<AdminNavigationTargetType>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null or blank location falls back to a labeled aid, so aid 42 gives a subtitle ending
        // in 42.
        val id = item.location?.takeIf { it.isNotBlank() } ?: "活动ID: ${item.aid}"
        val name = item.title.takeIf { it.isNotBlank() } ?: "活动 ${item.aid}"
        val imageUrl = item.imgsrc ?: ""
        NavigationTargetResultRow(
            title = name,
            subtitle = id,
            image = imageUrl,
            visualTitle = selectedType.value.title,
            onClick = remember(onSelect, item, id) { ActiveTargetClick(onSelect, item, id) }
        )
    }
}
