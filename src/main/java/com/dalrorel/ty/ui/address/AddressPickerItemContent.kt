/*
 * Renders the address card at a given list position and wires its select, edit and delete actions
 * to the picker state supplied at construction.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.OrderAddress

private class AddressPickerItemContent(
    private val items: List<OrderAddress>,
    private val selectedAddressId: String?,
    private val onAddressSelected: (OrderAddress) -> Unit,
    private val onDismiss: () -> Unit,
    private val editingAddress: MutableState<OrderAddress?>,
    private val addressToDelete: MutableState<OrderAddress?>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        val address = items[index]
        // The card is marked selected when its aid equals the picker's selected id.
        val isSelected = address.aid == selectedAddressId
        AddressCard(
            address,
            isSelected,
            {
                // The choice is reported first, then the picker is dismissed.
                onAddressSelected(address)
                onDismiss()
            },
            { editingAddress.value = address },
            {
                // Nothing is deleted here; the address is stored as the delete target and the
                // confirmation dialog flag is raised.
                addressToDelete.value = address
                showDeleteDialog.value = true
            },
        )
    }
}
