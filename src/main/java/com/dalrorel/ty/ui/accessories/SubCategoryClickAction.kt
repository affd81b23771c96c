/*
 * Click handler that passes the sub-category's id, converted to a string, to the selection
 * callback.
 */
package com.dalrorel.ty.ui.accessories

import com.dalrorel.ty.data.api.AccessorySubCategory

internal class SubCategoryClickAction(
    private val onSelected: (String) -> Unit,
    private val category: AccessorySubCategory,
) : () -> Unit {
    override fun invoke() {
        onSelected(category.cid.toString())
    }
}
