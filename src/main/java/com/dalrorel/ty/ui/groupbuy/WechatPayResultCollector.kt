/*
 * Handles WeChat Pay result callbacks collected from a flow, updating the same shared payment
 * state that the start handlers and polling use. A result only counts while the payment is
 * PROCESSING. A success hands off to a one-off status check, while a cancellation or failure ends
 * the attempt: it sets a terminal status, shows repayment and stops polling.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.payment.PaymentManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * 微信支付结果收集器
 */
internal class WechatPayResultCollector(
    private val paymentStatusState: MutableState<GroupBuyPaymentStatusFlow>,
    private val apiService: ApiService,
    private val orderKey: String,
    private val onPaymentSuccess: () -> Unit,
    private val pollingJobState: MutableState<Job?>,
    private val paymentStartAtState: MutableState<Long?>,
    private val showRepaymentState: MutableState<Boolean>,
    private val hasNotifiedSuccessState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>
) : FlowCollector<PaymentManager.WechatPayResult> {
    /**
     * Returns early for any status other than PROCESSING. A callback that arrives before the
     * launch succeeded, or after polling or an earlier callback settled the attempt, therefore
     * changes nothing.
     */
    override suspend fun emit(result: PaymentManager.WechatPayResult) {
        // 仅在支付处理中时响应微信回调
        if (readPaymentStatus(paymentStatusState) != GroupBuyPaymentStatusFlow.PROCESSING) return
        when (result) {
            is PaymentManager.WechatPayResult.Success -> {
                println("✅ [GroupBuyPayment] 收到微信回调成功，立即检查状态")
                // A success callback does not set the status itself. checkPaymentStatusOnce gets
                // the polling, repayment and notification state and decides the outcome.
                checkPaymentStatusOnce(
                    apiService,
                    orderKey,
                    onPaymentSuccess,
                    pollingJobState,
                    paymentStartAtState,
                    showRepaymentState,
                    paymentStatusState,
                    hasNotifiedSuccessState
                )
            }
            is PaymentManager.WechatPayResult.Cancelled -> {
                println("⚠️ [GroupBuyPayment] 收到微信回调取消")
                setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.CANCELLED)
                setShowRepayment(showRepaymentState, true)
                stopPolling(pollingJobState, paymentStartAtState)
            }
            is PaymentManager.WechatPayResult.Failed -> {
                println("❌ [GroupBuyPayment] 收到微信回调失败: ${result.error}")
                setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.FAILED)
                // A null error falls back to the generic failure text, so this branch always
                // stores a string.
                setErrorMessage(errorMessageState, result.error ?: "支付失败")
                setShowRepayment(showRepaymentState, true)
                stopPolling(pollingJobState, paymentStartAtState)
            }
        }
    }
}
