/*
 * Renders one cart row by index for a lazy list. It reads the row's selected, editing and updating
 * flags from shared MutableState, builds remembered callbacks and passes them to CartItemCard.
 * Toggling rewrites the shared selection set. A quantity change launches updateCartItemQuantity in
 * the given scope with the same updatingItems and cartItems state.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CartItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ItemContentLambda(
    private val items: List<CartItem>,
    private val coroutineScope: CoroutineScope,
    private val apiService: ApiService,
    private val onCartUpdated: () -> Unit,
    private val selectedItems: MutableState<Set<String>>,
    private val isEditing: MutableState<Boolean>,
    private val updatingItems: MutableState<Set<String>>,
    private val cartItems: MutableState<List<CartItem>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be in range of items, the list captured at construction rather than
        // cartItems.value.
        val item = items[index]
        val isSelected = selectedItems.value.contains(item.cid)
        val isEditingValue = isEditing.value
        val isUpdating = updatingItems.value.contains(item.cid)
        // Rebuilt when item changes, it reads the current set on each call instead of the captured
        // isSelected.
        val toggleSelection = remember(item) {
            {
                selectedItems.value = if (selectedItems.value.contains(item.cid)) {
                    selectedItems.value - item.cid
                } else {
                    selectedItems.value + item.cid
                }
            }
        }
        val onQuantityChange = remember(item, coroutineScope, apiService, onCartUpdated) {
            { quantity: Int ->
                coroutineScope.launch {
                    updateCartItemQuantity(apiService, item, quantity, updatingItems, cartItems, onCartUpdated)
                }
                // An explicit Unit makes the lambda return Unit instead of the launched Job.
                Unit
            }
        }
        CartItemCard(
            item = item,
            isSelected = isSelected,
            isEditing = isEditingValue,
            isUpdating = isUpdating,
            onToggleSelection = toggleSelection,
            onQuantityChange = onQuantityChange
        )
    }
}
