/*
 * Click handler that reports a PRODUCT navigation target selection for a product item to onSelect.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.api.ProductItem

internal class ProductTargetClick(
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val item: ProductItem,
) : () -> Unit {
    override fun invoke() {
        // A non-numeric pid such as "abc" gives a null id instead of throwing. A null or blank
        // subtxt falls back to a label built from pid.
        onSelect(
            AdminNavigationTargetSelection(
                type = AdminNavigationTargetType.PRODUCT,
                id = item.pid.toIntOrNull(),
                title = item.pname,
                subtitle = item.subtxt?.takeIf { it.isNotBlank() } ?: "商品ID: ${item.pid}",
                image = item.imgsrc,
            )
        )
    }
}
