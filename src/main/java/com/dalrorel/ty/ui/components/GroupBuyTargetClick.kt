/*
 * Click handler that reports a GROUPBUY navigation target selection to onSelect, along with the
 * subtitle the caller supplied.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.AdminAPIManager

internal class GroupBuyTargetClick(
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val item: AdminAPIManager.AdminGroupBuyListItem,
    private val subtitle: String,
) : () -> Unit {
    override fun invoke() {
        // Id, name and image are copied as they are, with no fallback, so a blank name is passed
        // through unchanged.
        onSelect(
            AdminNavigationTargetSelection(
                type = AdminNavigationTargetType.GROUPBUY,
                id = item.id,
                title = item.name,
                subtitle = subtitle,
                image = item.image,
            )
        )
    }
}
