/*
 * Loads the first page of up to 20 orders for the selected status, setting the loading flag around
 * the request.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderListItem

internal suspend fun loadOrderList(
    apiService: ApiService,
    isLoading: MutableState<Boolean>,
    selectedStatus: MutableState<OrderStatus>,
    orders: MutableState<List<OrderListItem>>
) {
    try {
        setLoading(isLoading, true)
        println("📋 [OrderList] 加载订单列表: ${getSelectedStatus(selectedStatus).displayName}")
        val response = apiService.getOrderList(getSelectedStatus(selectedStatus).value, 1, 20)
        // A failed response or null data leaves the current list unchanged and only logs the
        // message.
        if (response.isSuccess && response.data != null) {
            setOrders(orders, response.data)
            println("✅ [OrderList] 加载成功，共${getOrders(orders).size}个订单")
        } else {
            println("❌ [OrderList] 加载失败: ${response.message}")
        }
    } catch (e: Exception) {
        println("❌ [OrderList] 异常: ${e.message}")
        e.printStackTrace()
    } finally {
        // Runs in finally, so the loading flag is cleared even after an exception.
        setLoading(isLoading, false)
    }
}
