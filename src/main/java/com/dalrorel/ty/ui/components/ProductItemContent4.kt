package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ProductItem

/**
 * Renders one product row of a lazy list; index must be within items.
 */
private class ProductItemContent4(
    private val items: List<ProductItem>,
    private val onSelect: (Any?) -> Unit,
    private val selectedType: MutableState<NavigationTargetType>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val name = item.pname
        // Subtitle falls back to the product id when subtxt is null or blank.
        val id = item.subtxt?.takeIf { it.isNotBlank() } ?: "商品ID: ${item.pid}"
        val imageUrl = item.imgsrc
        NavigationTargetResultRow(
            name = name,
            subtitle = id,
            imageUrl = imageUrl,
            typeTitle = selectedType.value.title,
            onClick = remember(onSelect, item) { ProductItemSelectAction(onSelect, item) }
        )
    }
}
