/*
 * Applies a lowered cart quantity: a newQuantity of zero or less deletes the cart item, and any
 * positive value updates its quantity. A successful delete resets the selection (quantity 0, no
 * cart item id, controls hidden), while a successful update only stores the new quantity. Both
 * then emit on CartEventBus and call onCartUpdated. Server failures and exceptions show an error
 * notification and leave the states unchanged, and isAddingToCart is cleared afterwards in every
 * case.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/** 数量减少：更新购物车（数量为 0 时删除条目）、同步状态、通知购物车更新。 */
internal class DecreaseQuantityAction(
    private val newQuantity: Int,
    private val apiService: ApiService,
    private val cartItemIdValue: String,
    private val onCartUpdated: () -> Unit,
    private val selectedQuantity: MutableState<Int>,
    private val selectedCartItemId: MutableState<String?>,
    private val showQuantityControls: MutableState<Boolean>,
    private val isAddingToCart: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // For example, newQuantity 1 calls updateCartQuantity with qty 1, while 0 or -1
            // deletes the item rather than sending a non-positive qty.
            if (newQuantity <= 0) {
                val response = apiService.deleteCartItems(cartItemIdValue)
                if (response.isSuccess) {
                    selectedQuantity.value = 0
                    selectedCartItemId.value = null
                    showQuantityControls.value = false
                    CartEventBus.emit()
                    onCartUpdated()
                } else {
                    NotificationManager.showError("更新失败", response.message ?: "请稍后重试")
                }
            } else {
                val response = apiService.updateCartQuantity(cid = cartItemIdValue, qty = newQuantity)
                if (response.isSuccess) {
                    selectedQuantity.value = newQuantity
                    CartEventBus.emit()
                    onCartUpdated()
                } else {
                    NotificationManager.showError("更新失败", response.message ?: "请稍后重试")
                }
            }
        } catch (e: Exception) {
            NotificationManager.showError("更新失败", e.message ?: "请稍后重试")
        } finally {
            isAddingToCart.value = false
        }
    }
}
