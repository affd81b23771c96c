/*
 * Renders one order card per lazy-list index and wires its callbacks to shared Compose state.
 * Paying only fills the payment key and amount, then opens the sheet; cancelling launches a
 * coroutine that cancels the order and refetches the list under the selected filter.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderListItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OrderListItemContent(
    private val items: List<OrderListItem>,
    private val onOrderClick: (OrderListItem) -> Unit,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val paymentOrderKey: MutableState<String>,
    private val paymentOrderAmount: MutableState<String>,
    private val showPaymentSheet: MutableState<Boolean>,
    private val selectedStatus: MutableState<OrderStatus>,
    private val orders: MutableState<List<OrderListItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val order = items[index]
        OrderCard(
            order = order,
            onClick = { onOrderClick(order) },
            onPayClick = {
                paymentOrderKey.value = order.orderNo
                paymentOrderAmount.value = order.totalAmount
                showPaymentSheet.value = true
            },
            onCancelClick = {
                scope.launch {
                    apiService.cancelOrder(order.orderNo)

                    // Reload with the current filter; ALL (0) means no status filter
                    val statusParam = selectedStatus.value.value.takeIf { it != 0 }
                    val listResult = apiService.getOrderList(status = statusParam)
                    if (listResult.isSuccess) {
                        // A failed reload leaves the previous list as it was; a successful result
                        // without orders clears it.
                        orders.value = listResult.getOrNull()?.orders ?: emptyList()
                    }
                }
            }
        )
    }
}
