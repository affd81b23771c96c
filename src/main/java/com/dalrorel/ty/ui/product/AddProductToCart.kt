/*
 * Sends the chosen quantity of a product to the cart API and reports the outcome through the
 * caller's Compose state holders. On success, on an API failure and on a thrown exception, it sets
 * a message and shows it. Only on success does it also emit a cart event and refresh the view
 * model's count.
 */
package com.dalrorel.ty.ui.product

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.Product
import com.dalrorel.ty.viewmodel.ProductDetailViewModel
import kotlinx.coroutines.delay

/**
 * 加入购物车逻辑
 */
suspend fun addProductToCart(
    api: ApiService,
    product: Product,
    currentApids: String,
    viewModel: ProductDetailViewModel,
    quantity: MutableState<Int>,
    cartSuccessMessage: MutableState<String>,
    showCartSuccess: MutableState<Boolean>,
    isAddingToCart: MutableState<Boolean>
) {
    // The finally block clears isAddingToCart on every path, including exceptions, so the caller's
    // add action becomes usable again.
    try {
        println("📡 [ADD_TO_CART] 调用addToCart API")
        val response = api.addToCart(product.pid, currentApids, quantity.value)
        println("📊 [ADD_TO_CART] API响应: isSuccess=${response.isSuccess}")

        if (response.isSuccess) {
            println("✅ [ADD_TO_CART] 加入购物车成功！")
            cartSuccessMessage.value = "已加入购物车"
            showCartSuccess.value = true
            // 发射购物车事件
            CartEventBus.emit()

            // 延迟后更新ViewModel中的购物车数量
            delay(500)
            println("[ADD_TO_CART] 延迟后开始更新购物车数量...")
            viewModel.updateCartCount()
        } else {
            println("❌ [ADD_TO_CART] 失败: ${response.message}")
            // Falls back to a fixed message when the API returns no message.
            cartSuccessMessage.value = response.message ?: "加入购物车失败"
            showCartSuccess.value = true
        }
    } catch (e: Exception) {
        println("❌ [ADD_TO_CART] 异常: ${e.message}")
        e.printStackTrace()
        cartSuccessMessage.value = "加入购物车失败: ${e.message}"
        showCartSuccess.value = true
    } finally {
        isAddingToCart.value = false
    }
}
