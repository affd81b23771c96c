/*
 * Renders the lazy-list row at a given index for a product, passing its name, a subtitle, its
 * image and the selected type's title to NavigationTargetResultRow.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ProductItem

internal class ProductItemContent4(
    private val items: List<ProductItem>,
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val selectedType: MutableState<AdminNavigationTargetType>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val name = item.pname
        // A null or blank subtxt falls back to a labeled pid, so pid 7 gives a subtitle ending in
        // 7.
        val id = item.subtxt?.takeIf { it.isNotBlank() } ?: "商品ID: ${item.pid}"
        val imageUrl = item.imgsrc
        // The click handler is remembered per onSelect and item, so recomposition reuses it until
        // either changes.
        NavigationTargetResultRow(
            title = name,
            subtitle = id,
            image = imageUrl,
            visualTitle = selectedType.value.title,
            onClick = remember(onSelect, item) { ProductTargetClick(onSelect, item) }
        )
    }
}
