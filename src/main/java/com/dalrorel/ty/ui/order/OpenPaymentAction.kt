/*
 * Prepares payment for one order by writing its key and amount into shared state, then showing the
 * payment sheet.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.OrderListItem

internal class OpenPaymentAction(
    private val order: OrderListItem,
    private val paymentOrderKey: MutableState<String>,
    private val paymentOrderAmount: MutableState<Double>,
    private val showPaymentSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        println("💰 [OrderList] 点击支付: ${order.okey}")
        setPaymentOrderKey(paymentOrderKey, order.okey)
        // If payamt does not parse as a double, pamt is tried, then 0.0.
        setPaymentOrderAmount(paymentOrderAmount, order.payamt.toDoubleOrNull() ?: order.pamt.toDoubleOrNull() ?: 0.0)
        setShowPaymentSheet(showPaymentSheet, true)
    }
}
