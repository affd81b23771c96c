package com.dalrorel.ty.ui.order

import com.dalrorel.ty.data.api.ApiService

/**
 * Wraps startPaymentStatusPolling so a success is logged before the caller's onSuccess runs;
 * failure and cancellation callbacks pass through unchanged.
 */
internal suspend fun pollPaymentStatus(
    apiService: ApiService,
    orderNumber: String,
    startedAt: Long,
    onSuccess: () -> Unit,
    onFailed: (String) -> Unit,
    onCancelled: (String) -> Unit,
) {
    startPaymentStatusPolling(
        apiService = apiService,
        orderNumber = orderNumber,
        startedAt = startedAt,
        onSuccess = {
            println("✅ [Payment] 支付成功！")
            onSuccess()
        },
        onFailed = onFailed,
        onCancelled = onCancelled,
    )
}
