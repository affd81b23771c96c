/*
 * Logs a click on one order and passes its okey to the supplied callback.
 */
package com.dalrorel.ty.ui.order

import com.dalrorel.ty.data.api.OrderListItem

internal class OrderClickAction(
    private val order: OrderListItem,
    private val onOrderClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        println("📋 [OrderList] 点击订单: ${order.okey}")
        onOrderClick(order.okey)
    }
}
