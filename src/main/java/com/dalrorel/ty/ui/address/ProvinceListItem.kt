/*
 * Renders one province row of a lazy list by index, marking the row whose id matches the selected
 * province and giving it a remembered click action bound to that province.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.region.Region4Level

private class ProvinceListItem(
    private val items: List<Region4Level>,
    private val selectedProvince: Region4Level?,
    private val onSelect: (Region4Level) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val province = items[index]
        // Matching is by id; with no selection, no row is marked.
        val isSelected = selectedProvince != null && province.id == selectedProvince.id
        ProvinceRow(
            province = province,
            isSelected = isSelected,
            onClick = remember(onSelect, province) { ProvinceSelectAction(onSelect, province) }
        )
    }
}
