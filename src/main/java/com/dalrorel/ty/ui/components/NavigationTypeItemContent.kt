/*
 * Renders one navigation target type, picked from the list by index, as a row with no image, using
 * the type's own title and subtitle.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.NavigationTypeItemContent(
    index: Int,
    items: List<AdminNavigationTargetType>,
    onSelect: (AdminNavigationTargetSelection) -> Unit,
) {
    val type = items[index]
    // The click handler is remembered by the type's ordinal, so it is rebuilt only when the
    // callback or the type changes.
    NavigationTargetResultRow(
        title = type.title,
        subtitle = type.subtitle,
        image = "",
        visualTitle = type.title,
        onClick = remember(onSelect, type.ordinal) { TypeTargetClick(onSelect, type) },
    )
}
