/*
 * Applies the result of launching a WeChat payment to shared Compose state. On success it sets
 * PROCESSING and the start time, then starts polling. On failure it records the error, marks the
 * payment FAILED and shows repayment. The processing flag is cleared in both cases.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun handleWechatPayStart(
    success: Boolean,
    error: String?,
    isProcessingState: MutableState<Boolean>,
    paymentStatusState: MutableState<GroupBuyPaymentStatusFlow>,
    paymentStartAtState: MutableState<Long?>,
    scope: CoroutineScope,
    pollingJobState: MutableState<Job?>,
    apiService: ApiService,
    orderKey: String,
    onPaymentSuccess: () -> Unit,
    showRepaymentState: MutableState<Boolean>,
    hasNotifiedSuccessState: MutableState<Boolean>,
    errorMessageState: MutableState<String>
) {
    if (success) {
        setIsProcessing(isProcessingState, false)
        // PROCESSING has to be set here because WechatPayResultCollector ignores every callback
        // while the status is anything else.
        setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.PROCESSING)
        setPaymentStartAt(paymentStartAtState, System.currentTimeMillis())
        startPolling(
            scope,
            pollingJobState,
            paymentStartAtState,
            apiService,
            orderKey,
            onPaymentSuccess,
            showRepaymentState,
            paymentStatusState,
            hasNotifiedSuccessState
        )
    } else {
        setIsProcessing(isProcessingState, false)
        setErrorMessage(errorMessageState, error ?: "微信支付启动失败")
        setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.FAILED)
        setShowRepayment(showRepaymentState, true)
    }
}
