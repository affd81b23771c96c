/*
 * Makes sure there is an order number, creating one through onSubmitOrder when it is blank, then
 * starts payment. It reports results only by writing to the Compose states it is given. Any
 * missing or failed order creation ends in FAILED with the repay option shown, and processPayment
 * is never reached.
 */
package com.dalrorel.ty.ui.order

import android.app.Activity
import com.dalrorel.ty.data.api.ApiService

/**
 * High-level flow: optionally submit order, then process payment.
 */
internal suspend fun submitOrderAndPay(
    activity: Activity,
    apiService: ApiService,
    currentOrderNumber: androidx.compose.runtime.MutableState<String>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    paymentStatus: androidx.compose.runtime.MutableState<PaymentStatus>,
    showRepayment: androidx.compose.runtime.MutableState<Boolean>,
    selectedPaymentMethod: androidx.compose.runtime.MutableState<PaymentMethod?>,
    isProcessing: androidx.compose.runtime.MutableState<Boolean>,
    paymentStartAt: androidx.compose.runtime.MutableState<Long?>,
    onPaymentSuccess: () -> Unit,
    onSubmitOrder: (suspend () -> String?)? = null
) {
    if (currentOrderNumber.value.isBlank()) {
        // With no order number and no way to create one, there is nothing to pay for, so the flow
        // stops here.
        if (onSubmitOrder == null) {
            errorMessage.value = "订单信息缺失，请重新提交"
            paymentStatus.value = PaymentStatus.FAILED
            showRepayment.value = true
            return
        }

        // A thrown exception becomes a null order number, and its message, if any, is kept for
        // display.
        val createdOrderNumber = try {
            onSubmitOrder()
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "创建订单失败"
            null
        }

        if (createdOrderNumber.isNullOrBlank()) {
            // Keeps the exception message set by the catch. For example, if onSubmitOrder returns
            // null without throwing, the generic create-order failure text is used.
            if (errorMessage.value.isNullOrBlank()) {
                errorMessage.value = "创建订单失败"
            }
            paymentStatus.value = PaymentStatus.FAILED
            showRepayment.value = true
            return
        }

        // Stored so that a retry uses this order instead of creating another one.
        currentOrderNumber.value = createdOrderNumber
    }

    // onPaymentStart writes the time into paymentStartAt, which PaymentResultCollector later uses
    // as the poll start.
    processPayment(
        activity = activity,
        apiService = apiService,
        orderNumber = currentOrderNumber.value,
        paymentMethod = selectedPaymentMethod.value,
        onProcessingStateChange = { isProcessing.value = it },
        onPaymentStart = { paymentStartAt.value = System.currentTimeMillis() },
        onPaymentSuccess = {
            paymentStatus.value = PaymentStatus.SUCCESS
            onPaymentSuccess()
        },
        onPaymentFailed = { msg ->
            errorMessage.value = msg
            paymentStatus.value = PaymentStatus.FAILED
            showRepayment.value = true
        },
        onPaymentCancelled = { msg ->
            errorMessage.value = msg
            paymentStatus.value = PaymentStatus.CANCELLED
            showRepayment.value = true
        }
    )
}
