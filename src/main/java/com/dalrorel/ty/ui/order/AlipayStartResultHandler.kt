/*
 * Applies the outcome of launching an Alipay payment to shared Compose state. It first clears the
 * in-progress flag, then either stamps a start time and passes the shared state holders to
 * startPolling, or records an error message, sets FAILED and exposes the repay option.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 处理支付宝支付发起结果：成功则进入处理中并开始轮询，失败则显示错误并允许重新支付。
 */
internal fun handleAlipayStartResult(
    success: Boolean,
    error: String?,
    isProcessing: MutableState<Boolean>,
    paymentStatus: MutableState<PaymentFlowStatus>,
    paymentStartAt: MutableState<Long?>,
    scope: CoroutineScope,
    pollingJob: MutableState<Job?>,
    apiService: ApiService,
    onPaymentSuccess: () -> Unit,
    existingOrderKey: MutableState<String?>,
    showRepayment: MutableState<Boolean>,
    hasNotifiedSuccess: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Cleared before branching, so the launch-in-progress flag ends up false on both the success
    // and the failure path.
    isProcessing.value = false
    if (success) {
        paymentStatus.value = PaymentFlowStatus.PROCESSING
        // The start time is recorded before startPolling is called, so paymentStartAt already
        // holds it when polling begins.
        paymentStartAt.value = System.currentTimeMillis()
        startPolling(
            scope = scope,
            pollingJob = pollingJob,
            paymentStartAt = paymentStartAt,
            apiService = apiService,
            onPaymentSuccess = onPaymentSuccess,
            existingOrderKey = existingOrderKey,
            showRepayment = showRepayment,
            paymentStatus = paymentStatus,
            hasNotifiedSuccess = hasNotifiedSuccess
        )
        println("✅ [PaymentBottomSheet] 支付宝支付已发起，开始轮询支付状态")
    } else {
        // A null error falls back to the fixed Alipay launch-failure text, and no polling is
        // started on this path.
        errorMessage.value = error ?: "支付宝支付启动失败"
        paymentStatus.value = PaymentFlowStatus.FAILED
        showRepayment.value = true
    }
}
