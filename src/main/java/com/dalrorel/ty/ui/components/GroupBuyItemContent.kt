/*
 * Renders one group-buy entry, picked from the list by index, as a navigation target row labelled
 * with the title of the currently selected type.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.AdminAPIManager

@Composable
internal fun LazyItemScope.GroupBuyItemContent(
    index: Int,
    items: List<AdminAPIManager.AdminGroupBuyListItem>,
    selectedType: MutableState<AdminNavigationTargetType>,
    onSelect: (AdminNavigationTargetSelection) -> Unit,
) {
    val groupBuy = items[index]
    // A blank merchant name falls back to the ID, e.g. merchant "" with id 42 gives "团购ID: 42".
    val subtitle = groupBuy.merchantName.ifBlank { "团购ID: ${groupBuy.id}" }
    NavigationTargetResultRow(
        title = groupBuy.name,
        subtitle = subtitle,
        image = groupBuy.image,
        visualTitle = selectedType.value.title,
        onClick = remember(onSelect, groupBuy, subtitle) {
            // Remembered on the callback, the item and the subtitle, so a new click object is
            // built only when one of them changes.
            GroupBuyTargetClick(
                onSelect = onSelect,
                item = groupBuy,
                subtitle = subtitle,
            )
        },
    )
}
