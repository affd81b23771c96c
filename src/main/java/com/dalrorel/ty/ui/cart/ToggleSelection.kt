/*
 * Flips one item's cid in the shared selection set, adding it when missing and removing it when
 * present.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.CartItem

class ToggleSelection(
    private val item: CartItem,
    private val selectedItems: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val isSelected = selectedItems.value.contains(item.cid)
        selectedItems.value = if (isSelected) {
            selectedItems.value - item.cid
        } else {
            selectedItems.value + item.cid
        }
    }
}
