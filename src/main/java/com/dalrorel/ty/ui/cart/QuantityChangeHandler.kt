/*
 * Serves as the quantity-change callback for one cart item. It marks the item as updating, then
 * launches QuantityUpdater in the given scope, which clears that mark when done.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CartItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class QuantityChangeHandler(
    private val item: CartItem,
    private val scope: CoroutineScope,
    private val updatingItems: MutableState<Set<String>>,
    private val apiService: ApiService,
    private val onCartUpdated: () -> Unit,
    private val cartItems: MutableState<List<CartItem>>,
) : (Int) -> Unit {
    override fun invoke(newQuantity: Int) {
        // Zero or negative quantities are ignored, so removal is never triggered here.
        if (newQuantity <= 0) return
        // The mark is set before the launch, so the item counts as updating even before the
        // request starts.
        updatingItems.value = updatingItems.value + item.cid
        scope.launch {
            QuantityUpdater(apiService, item, newQuantity, onCartUpdated, cartItems, updatingItems).invoke()
        }
    }
}
