/*
 * Renders one main-category chip for a lazy list, marking it selected when its id matches the
 * current selection.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.AccessoryCategory

class MainCategoryTabsItemContent(
    private val items: List<Any>,
    private val selectedId: String,
    private val onSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Every entry must be an AccessoryCategory; any other type throws ClassCastException.
        val category = items[index] as AccessoryCategory
        // Ids compare as text: cid 12 matches "12" but not "012".
        val isSelected = category.cid.toString() == selectedId
        val onClick = remember(onSelected, category) { CategoryTabSelection(onSelected, category) }
        // Animation is skipped for main tabs, while sub-category chips pass false.
        CategoryChip(category.title, isSelected, onClick, skipAnimation = true)
    }
}
