/*
 * Keeps the product detail screen's state in private mutable flows and exposes them as read-only
 * StateFlows. fetchProductDetail validates the id, calls the API, and publishes either the product
 * or an error message, with isLoading wrapped around the work. updateCartCount tries the count
 * endpoint first and falls back to counting cart list entries. Both methods launch in
 * viewModelScope, so their work is cancelled when the ViewModel is cleared, and neither method
 * depends on the other having run.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.Product
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商品详情ViewModel
 */
class ProductDetailViewModel : ViewModel() {

    /**
     * Read once, when the ViewModel is constructed, from DalrorelApplication.
     */
    private val apiService = DalrorelApplication.apiService

    // 商品详情
    private val _product = MutableStateFlow<Product?>(null)
    /**
     * Stays null until a load succeeds; a later failed load sets errorMessage but leaves the
     * previous product in place.
     */
    val product: StateFlow<Product?> = _product.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 购物车数量
    private val _cartCount = MutableStateFlow(0)
    val cartCount: StateFlow<Int> = _cartCount.asStateFlow()

    /**
     * 加载商品详情
     */
    fun fetchProductDetail(productId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any message left from an earlier attempt so the UI does not show a stale
            // error during the new load.
            _errorMessage.value = null

            // Has no catch of its own; the finally guarantees isLoading returns to false on every
            // exit, including the early return and caught exceptions.
            try {
                // 接口需要数字类型的商品ID
                val pidInt = productId.toIntOrNull()

                // For example, "123" becomes 123, while "abc" or "12a" give null, so no request is
                // sent.
                if (pidInt == null) {
                    _errorMessage.value = "商品ID无效"
                    println("❌ [ProductDetailViewModel] 商品ID格式错误: $productId")
                    return@launch
                }

                println("📦 [ProductDetailViewModel] 开始加载商品详情: $pidInt")

                try {
                    val response = apiService.getProductDetail(pidInt)

                    println("📊 [ProductDetailViewModel] API响应: code=${response.code}, success=${response.isSuccess}")

                    // A response marked successful but carrying null data is treated as a failure
                    // and shows response.message or the fallback text.
                    if (response.isSuccess && response.data != null) {
                        val productData = response.data!!
                        println("✅ [ProductDetailViewModel] 商品加载成功: ${productData.pname}")
                        println("   - 图片数量: ${productData.imgpack?.size ?: 0}")
                        println("   - 详情图片数量: ${productData.content?.size ?: 0}")
                        println("   - 规格数量: ${productData.atts?.size ?: 0}")
                        println("   - 库存对象: ${productData.stock != null}")
                        println("   - 原始价格: ${productData.price}, 市场价: ${productData.sprice}")
                        _product.value = productData
                    } else {
                        _errorMessage.value = response.message ?: "加载失败"
                        println("❌ [ProductDetailViewModel] 商品加载失败: ${response.message}")
                    }
                } catch (e: Exception) {
                    _errorMessage.value = e.message ?: "网络错误"
                    println("❌ [ProductDetailViewModel] 加载异常: ${e.message}")
                    e.printStackTrace()
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 更新购物车数量
     */
    fun updateCartCount() {
        viewModelScope.launch {
            try {
                println("[CART_BADGE] ========================================")
                println("[CART_BADGE] 开始更新购物车数量...")

                // Set only when the count endpoint returns a positive count; a thrown error, a
                // failed response or a zero count all lead to the list fallback.
                var success = false
                try {
                    // 先调用 getCartCount
                    val response = apiService.getCartCount()
                    println("[CART_BADGE] getCartCount响应: ${response.data}")

                    if (response.isSuccess && response.data != null) {
                        val count = response.data!!.count
                        // A zero from the count endpoint is not published directly; the list
                        // endpoint decides the value instead.
                        if (count > 0) {
                            _cartCount.value = count
                            println("[CART_BADGE] ✅ 使用getCartCount: $count")
                            success = true
                        }
                    }
                } catch (e: Exception) {
                    println("[CART_BADGE] getCartCount失败: ${e.message}")
                }

                if (!success) {
                    // count接口失败或数量为0时，改用 cart/list 接口计算数量
                    println("[CART_BADGE] 尝试使用getCartList获取数量...")
                    // Exceptions from this call are not caught locally and fall through to the
                    // outer catch, which resets the badge to 0.
                    val response = apiService.getCartList()

                    println("[CART_BADGE] getCartList响应:")
                    println("[CART_BADGE] code: ${response.code}")
                    println("[CART_BADGE] isSuccess: ${response.isSuccess}")

                    if (response.isSuccess && response.data != null) {
                        val prds = response.data!!.prds ?: emptyList()
                        val acvPrds = response.data!!.acvPrds ?: emptyList()
                        // Counts list entries, not item quantities; for example, 2 prds and 1
                        // acvPrds give a badge of 3.
                        val totalCount = prds.size + acvPrds.size

                        _cartCount.value = totalCount
                        println("[CART_BADGE] ✅✅✅ 购物车数量（从列表计算）: $totalCount")
                        println("[CART_BADGE] prds: ${prds.size}, acvPrds: ${acvPrds.size}")
                        println("[CART_BADGE] _cartCount.value: ${_cartCount.value}")
                    } else {
                        // A failed list response resets the badge to 0 rather than keeping an
                        // older count.
                        _cartCount.value = 0
                        println("[CART_BADGE] ❌ 获取购物车列表失败: ${response.message}")
                    }
                }
                println("[CART_BADGE] ========================================")
            } catch (e: Exception) {
                _cartCount.value = 0
                println("[CART_BADGE] ❌❌❌ 更新购物车数量异常: ${e.message}")
                e.printStackTrace()
                println("[CART_BADGE] ========================================")
            }
        }
    }
}
