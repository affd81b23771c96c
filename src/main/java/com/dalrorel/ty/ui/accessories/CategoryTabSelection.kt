/*
 * Invokable click handler that passes the tab's category cid, as a string, to onCategorySelected.
 */
package com.dalrorel.ty.ui.accessories

import com.dalrorel.ty.data.api.AccessoryCategory

/** 点击分类 Tab 后回调 [onCategorySelected]（使用 cid）。 */
internal class CategoryTabSelection(
    private val onCategorySelected: (String) -> Unit,
    private val category: AccessoryCategory,
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(category.cid.toString())
    }
}
