/*
 * Adds one unit of a product to the cart. It fetches the product detail, passes it through
 * buildDefaultSpecs and buildApidsString, then calls addToCart with qty 1. On success it writes
 * the returned cart item id, quantity 1 and visible quantity controls into the caller's Compose
 * states, emits on CartEventBus and calls onCartUpdated. Failures show an error notification, and
 * isAddingToCart is cleared on every path.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/** 获取详情、构建默认规格 apidsString、加入购物车。 */
internal class AddToCartAction(
    private val apiService: ApiService,
    private val productId: Int,
    private val onCartUpdated: () -> Unit,
    private val selectedCartItemId: MutableState<String?>,
    private val selectedQuantity: MutableState<Int>,
    private val showQuantityControls: MutableState<Boolean>,
    private val isAddingToCart: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val detailResponse = apiService.getProductDetail(productId)
            val product = detailResponse.data
            val withDefaults = buildDefaultSpecs(product)
            val apidsString = buildApidsString(product, withDefaults)
            // A blank apids string means no usable spec was built, so no request is sent and a
            // spec error is shown instead.
            if (apidsString.isNotBlank()) {
                val response = apiService.addToCart(productId = productId, apidsString = apidsString, qty = 1)
                if (response.isSuccess) {
                    // The cid is null when the response carries no data, yet the quantity controls
                    // are still shown.
                    selectedCartItemId.value = response.data?.cid
                    selectedQuantity.value = 1
                    showQuantityControls.value = true
                    CartEventBus.emit()
                    onCartUpdated()
                } else {
                    NotificationManager.showError("加入失败", response.message ?: "请稍后重试")
                }
            } else {
                NotificationManager.showError("加入失败", "商品规格异常")
            }
        } catch (e: Exception) {
            NotificationManager.showError("加入失败", e.message ?: "请稍后重试")
        } finally {
            isAddingToCart.value = false
        }
    }
}
