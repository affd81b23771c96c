/*
 * Receives WeChat Pay callback results as a flow collector and applies them to the same shared
 * payment state that the start handlers and polling use. Results are ignored unless the status is
 * PROCESSING, which the start handlers set after a successful launch. A success callback triggers
 * a one-off status check rather than setting a status itself. Cancel and failure set their own
 * status, show the repay option and stop polling through pollingJob and paymentStartAt.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.payment.PaymentManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听微信支付的回调结果并驱动状态机/轮询。
 */
internal class PaymentResultCollector(
    private val paymentStatus: MutableState<PaymentFlowStatus>,
    private val apiService: ApiService,
    private val onPaymentSuccess: () -> Unit,
    private val existingOrderKey: MutableState<String?>,
    private val pollingJob: MutableState<Job?>,
    private val paymentStartAt: MutableState<Long?>,
    private val showRepayment: MutableState<Boolean>,
    private val hasNotifiedSuccess: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : FlowCollector<PaymentManager.WechatPayResult> {

    /**
     * Called once for each value of the collected flow; every branch reads or writes the shared
     * MutableState holders passed in at construction.
     */
    override suspend fun emit(result: PaymentManager.WechatPayResult) {
        // Only care about results that arrive while we are actively waiting
        // for payment.
        if (paymentStatus.value != PaymentFlowStatus.PROCESSING) {
            // If the status has already left PROCESSING, for example a cancel already set
            // CANCELLED, the later callback is dropped instead of overwriting it.
            return
        }
        when (result) {
            is PaymentManager.WechatPayResult.Success -> {
                println("✅ [PaymentBottomSheet] 收到微信回调成功，立即检查状态")
                // Nothing here sets a success status. The result is left to
                // checkPaymentStatusOnce, which also receives hasNotifiedSuccess and pollingJob.
                checkPaymentStatusOnce(
                    apiService = apiService,
                    onPaymentSuccess = onPaymentSuccess,
                    existingOrderKey = existingOrderKey,
                    pollingJob = pollingJob,
                    paymentStartAt = paymentStartAt,
                    showRepayment = showRepayment,
                    paymentStatus = paymentStatus,
                    hasNotifiedSuccess = hasNotifiedSuccess
                )
            }
            is PaymentManager.WechatPayResult.Cancelled -> {
                println("⚠️ [PaymentBottomSheet] 收到微信回调取消")
                // The status changes before polling stops, so any further callbacks return early
                // at the PROCESSING guard.
                paymentStatus.value = PaymentFlowStatus.CANCELLED
                showRepayment.value = true
                stopPolling(pollingJob, paymentStartAt)
            }
            is PaymentManager.WechatPayResult.Failed -> {
                println("❌ [PaymentBottomSheet] 收到微信回调失败: ${result.error}")
                paymentStatus.value = PaymentFlowStatus.FAILED
                // A null error from the callback falls back to the generic payment-failure text.
                errorMessage.value = result.error ?: "支付失败"
                showRepayment.value = true
                stopPolling(pollingJob, paymentStartAt)
            }
        }
    }
}
