/*
 * Loads the cart from the API and merges the regular and flash-sale product lists into the shared
 * cart state. It selects every item by default and logs the response and each item to stdout. It
 * writes into Compose state holders owned by the caller, who sees the results only through them.
 * After a successful load it notifies CartEventBus and then onCartUpdated, and it clears isLoading
 * in every outcome.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CartItem
import com.dalrorel.ty.data.api.CartListResponse

class CartLoader(
    private val apiService: ApiService,
    private val onCartUpdated: () -> Unit,
    private val cartItems: MutableState<List<CartItem>>,
    private val selectedItems: MutableState<Set<String>>,
    private val isLoading: MutableState<Boolean>,
) {
    /**
     * Runs from a coroutine as cartLoader(). It never sets isLoading to true, so the caller must
     * do that before calling.
     */
    suspend operator fun invoke() {
        try {
            println("🛒🛒🛒 [CartView] 开始加载购物车数据...")
            
            val result = apiService.getCartList()
            
            println("📊 [CartView] API响应:")
            println("   - code: ${result.code}")
            println("   - isSuccess: ${result.isSuccess}")
            println("   - message: ${result.message}")
            println("   - data: ${result.data != null}")
            
            // On failure or null data, cartItems and selectedItems keep their previous values and
            // only a log line is written.
            if (result.isSuccess && result.data != null) {
                val data = result.data as CartListResponse
                // A null list counts as empty, so prds null with 2 acvPrds yields 2 items.
                val normalItems = data.prds ?: emptyList()
                val flashSaleItems = data.acvPrds ?: emptyList()
                println("📦 [CartView] 数据详情:")
                println("   - prds: ${normalItems.size}个")
                println("   - acvPrds: ${flashSaleItems.size}个")
                println("   - balance: ${data.balance}")
                
                // 合并 prds 与 acvPrds
                val items = normalItems + flashSaleItems
                // Regular items come first, then flash-sale items, and entries with duplicate cids
                // are all kept.
                cartItems.value = items
                CartEventBus.emit()
                // This runs before the selection is reset, so the callback sees the new items with
                // the old selection. The selection then holds every cid once.
                onCartUpdated()
                
                // 默认全选
                selectedItems.value = items.map { it.cid }.toSet()
                
                println("✅ [CartView] 购物车加载成功，共${items.size}个商品")
                if (items.isNotEmpty()) {
                    items.forEachIndexed { index, item ->
                        println("📋 [CartView] 商品${index + 1}:")
                        println("   - cid: ${item.cid}")
                        println("   - pname: ${item.pname}")
                        println("   - number: ${item.number}")
                        println("   - price: ${item.price}")
                        println("   - realPrice: ${item.realPrice}")
                        println("   - stock: ${item.stock != null}")
                        val stock = item.stock
                        println("   - stock.price: ${stock?.price}")
                    }
                }
            } else {
                println("❌ [CartView] 加载失败: ${result.message}")
            }
        } catch (e: Exception) {
            // Any Exception, including a failed cast or a throwing callback, is logged and not
            // rethrown, and state already written stays.
            println("❌❌❌ [CartView] 加载异常: ${e.message}")
            e.printStackTrace()
        } finally {
            // Runs on success, failure and exception alike, so the loading flag always ends false.
            isLoading.value = false
            println("🛒 [CartView] 加载完成，isLoading=false")
        }
    }
}
