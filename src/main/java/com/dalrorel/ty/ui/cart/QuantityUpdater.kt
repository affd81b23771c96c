/*
 * Sends one quantity change to the API and, once it is confirmed, rewrites that item's number in
 * the shared cart list and notifies listeners. It expects the item's cid to be in updatingItems
 * and removes it in every outcome.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CartItem

class QuantityUpdater(
    private val apiService: ApiService,
    private val item: CartItem,
    private val newQuantity: Int,
    private val onCartUpdated: () -> Unit,
    private val cartItems: MutableState<List<CartItem>>,
    private val updatingItems: MutableState<Set<String>>,
) {
    suspend operator fun invoke() {
        try {
            val result = apiService.updateCartQuantity(item.cid, newQuantity)
            // Needs both a success response and result true, otherwise the local list stays
            // unchanged.
            if (result.isSuccess && result.data?.result == true) {
                // 更新本地列表
                cartItems.value = cartItems.value.map {
                    // Matches by cid and keeps other fields, such as price, as they were.
                    if (it.cid == item.cid) it.copy(number = newQuantity) else it
                }
                CartEventBus.emit()
                onCartUpdated()
            }
        } catch (e: Exception) {
            println("❌ [CartView] 更新数量失败: ${e.message}")
        } finally {
            // Removing a cid that is already absent leaves the set unchanged.
            updatingItems.value = updatingItems.value - item.cid
        }
    }
}
