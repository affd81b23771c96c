/*
 * Sends the raised quantity for an existing cart item to updateCartQuantity. Only on success is
 * selectedQuantity set to it, CartEventBus emitted and onCartUpdated called. Errors, whether
 * reported in the response or thrown, show a notification and keep the old quantity, and the
 * finally block clears isAddingToCart either way.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/** 数量增加：更新购物车、同步状态、通知购物车更新。 */
internal class IncreaseQuantityAction(
    private val apiService: ApiService,
    private val cartItemIdValue: String,
    private val newQuantity: Int,
    private val onCartUpdated: () -> Unit,
    private val selectedQuantity: MutableState<Int>,
    private val isAddingToCart: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val response = apiService.updateCartQuantity(cid = cartItemIdValue, qty = newQuantity)
            if (response.isSuccess) {
                selectedQuantity.value = newQuantity
                CartEventBus.emit()
                onCartUpdated()
            } else {
                NotificationManager.showError("更新失败", response.message ?: "请稍后重试")
            }
        } catch (e: Exception) {
            NotificationManager.showError("更新失败", e.message ?: "请稍后重试")
        } finally {
            isAddingToCart.value = false
        }
    }
}
