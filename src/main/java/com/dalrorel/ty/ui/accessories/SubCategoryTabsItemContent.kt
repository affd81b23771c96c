/*
 * Renders one sub-category chip in a lazy list, highlighted when its id string equals the selected
 * id, with chip animation left on.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.AccessorySubCategory

class SubCategoryTabsItemContent(
    private val items: List<Any>,
    private val selectedId: String,
    private val onSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Entries of any other type throw ClassCastException here.
        val category = items[index] as AccessorySubCategory
        val isSelected = category.cid.toString() == selectedId
        // Remembered per callback and category, so recompositions reuse one click action until
        // either key changes.
        val onClick = remember(onSelected, category) { SubCategoryClickAction(onSelected, category) }
        CategoryChip(category.title, isSelected, onClick, skipAnimation = false)
    }
}
