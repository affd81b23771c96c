/*
 * Wraps the backend status poll so that a success is logged before the caller's onSuccess runs,
 * with onFailed and onCancelled passed through unchanged.
 */
package com.dalrorel.ty.ui.order

import com.dalrorel.ty.data.api.ApiService

/**
 * Polls the payment status and logs before reporting success.
 */
internal suspend fun processPaymentPolling(
    apiService: ApiService,
    orderNumber: String,
    startedAt: Long,
    onFailed: (String) -> Unit,
    onCancelled: (String) -> Unit,
    onSuccess: () -> Unit
) {
    // startedAt is passed on as paymentStartAt, the poll's start reference.
    startPaymentStatusPolling(
        apiService = apiService,
        orderNumber = orderNumber,
        paymentStartAt = startedAt,
        onPaymentSuccess = {
            println("✅ [Payment] 支付成功！")
            onSuccess()
        },
        onPaymentFailed = onFailed,
        onPaymentCancelled = onCancelled
    )
}
