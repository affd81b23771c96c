/*
 * Applies the result of launching an Alipay payment to shared Compose state. On success it marks
 * the payment PROCESSING, records the start time and starts polling with the same state holders.
 * On failure it stores an error, marks the payment FAILED and shows the repayment option. The
 * processing flag is cleared in both branches.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun handleAlipayPayStart(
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
        setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.PROCESSING)
        // The timestamp is set before startPolling, which receives paymentStartAtState, so polling
        // begins with this attempt's start time already in place.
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
        setErrorMessage(errorMessageState, error ?: "支付宝支付启动失败")
        setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.FAILED)
        setShowRepayment(showRepaymentState, true)
    }
}
