/*
 * Renders one card of a lazy list from an index. It casts the list entry to CustomContentItem,
 * sizes it from the component's layout style and the screen width, and passes taps to onItemClick
 * with that item.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.dalrorel.ty.data.api.CustomContentComponent
import com.dalrorel.ty.data.api.CustomContentItem

internal class CustomContentCardsItemContent(
    private val items: List<Any>,
    private val component: CustomContentComponent,
    private val screenWidth: Dp,
    private val onItemClick: (CustomContentItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the entry is not a CustomContentItem or the index is past the list end.
        val item = items[index] as CustomContentItem
        CustomContentCard(
            item = item,
            layoutStyle = component.layoutStyleEnum,
            itemWidth = com.dalrorel.ty.ui.components.horizontalItemWidth(component.layoutStyleEnum, screenWidth),
            onClick = { onItemClick(item) }
        )
    }
}
