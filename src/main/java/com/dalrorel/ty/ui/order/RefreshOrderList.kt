/*
 * Reloads the first page of up to 20 orders for the selected status, without touching any loading
 * flag.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderListItem

internal suspend fun refreshOrderList(
    apiService: ApiService,
    selectedStatus: MutableState<OrderStatus>,
    orders: MutableState<List<OrderListItem>>
) {
    try {
        val response = apiService.getOrderList(getSelectedStatus(selectedStatus).value, 1, 20)
        // On failure or null data the old list is kept, and exceptions are only logged.
        if (response.isSuccess && response.data != null) {
            setOrders(orders, response.data)
            println("✅ [OrderList] 订单列表已刷新")
        }
    } catch (e: Exception) {
        println("❌ [OrderList] 刷新订单列表失败: ${e.message}")
    }
}
