/*
 * Click handler that turns an active list item into an ACTIVE navigation target selection and
 * passes it to onSelect, together with the subtitle the caller supplied.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.api.ActiveListItem

internal class ActiveTargetClick(
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val item: ActiveListItem,
    private val subtitle: String,
) : () -> Unit {
    override fun invoke() {
        // The id comes from aid converted to Int. A blank title falls back to a label built from
        // aid, and a null imgsrc becomes an empty string.
        onSelect(
            AdminNavigationTargetSelection(
                type = AdminNavigationTargetType.ACTIVE,
                id = item.aid.toInt(),
                title = item.title.takeIf { it.isNotBlank() } ?: "活动 ${item.aid}",
                subtitle = subtitle,
                image = item.imgsrc.orEmpty(),
            )
        )
    }
}
