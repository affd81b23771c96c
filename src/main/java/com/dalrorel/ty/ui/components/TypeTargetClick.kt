/*
 * Click handler that selects a whole target type rather than a single item.
 */
package com.dalrorel.ty.ui.components

internal class TypeTargetClick(
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val type: AdminNavigationTargetType,
) : () -> Unit {
    override fun invoke() {
        // Id and image are omitted, so the selection's constructor defaults apply to them.
        onSelect(
            AdminNavigationTargetSelection(
                type = type,
                title = type.title,
                subtitle = type.subtitle,
            )
        )
    }
}
