/*
 * Cancels one order in a coroutine launched on the given scope, then reloads the first page of up
 * to 20 orders for the selected status into the shared orders state.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderListItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelOrderClickAction(
    private val scope: CoroutineScope,
    private val order: OrderListItem,
    private val apiService: ApiService,
    private val selectedStatus: MutableState<OrderStatus>,
    private val orders: MutableState<List<OrderListItem>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                println("❌ [OrderList] 取消订单: ${order.okey}")
                val response = apiService.cancelOrder(order.okey)
                // The list is reloaded only after a successful cancel, and replaced only when that
                // fetch succeeds with non-null data; otherwise the old list stays.
                if (response.isSuccess) {
                    // 刷新订单列表
                    val listResponse = apiService.getOrderList(getSelectedStatus(selectedStatus).value, 1, 20)
                    if (listResponse.isSuccess && listResponse.data != null) {
                        setOrders(orders, listResponse.data)
                    }
                }
            } catch (e: Exception) {
                println("❌ [OrderList] 取消订单失败: ${e.message}")
            }
        }
    }
}
