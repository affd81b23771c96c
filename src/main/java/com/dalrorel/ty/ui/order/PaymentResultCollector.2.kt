/*
 * Turns each WeChat Pay result from a flow into updates of Compose state shared with the payment
 * screen: status, error text and whether the repay option shows. It only acts while the status is
 * PROCESSING. A success result is not trusted on its own: it launches a backend status poll in the
 * given scope, and the poll's callbacks set the final state. Cancel and failure results set the
 * final state at once.
 */
package com.dalrorel.ty.ui.order

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.payment.PaymentManager
import kotlinx.coroutines.launch

/**
 * 收集支付结果并处理状态更新
 */
internal class PaymentResultCollector(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val paymentStatus: androidx.compose.runtime.MutableState<PaymentStatus>,
    private val paymentStartAt: androidx.compose.runtime.MutableState<Long?>,
    private val apiService: ApiService,
    private val currentOrderNumber: androidx.compose.runtime.MutableState<String>,
    private val onPaymentSuccess: () -> Unit,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val showRepayment: androidx.compose.runtime.MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<PaymentManager.WechatPayResult> {
    /**
     * Called once per result emitted by the collected flow, and runs in the collector's coroutine.
     */
    override suspend fun emit(result: PaymentManager.WechatPayResult) {
        // 不处于处理中状态时忽略回调
        if (paymentStatus.value != PaymentStatus.PROCESSING) {
            // After a Cancelled or Failed result moves the status to a final value, every later
            // result is dropped here, so a late callback cannot overwrite that outcome.
            return
        }

        when (result) {
            is PaymentManager.WechatPayResult.Success -> {
                println("✅ [PaymentScreen] 收到微信回调成功，立即检查状态")

                // 收到微信成功回调后，立即轮询后端支付状态
                val startedAt = paymentStartAt.value ?: System.currentTimeMillis()

                // 使用 scope.launch 启动协程
                scope.launch {
                    // If paymentStartAt was never set, startedAt is the time of this callback.
                    // Launching in scope lets emit return at once instead of suspending the
                    // collector for the whole poll.
                    startPaymentStatusPolling(
                        apiService = apiService,
                        orderNumber = currentOrderNumber.value,
                        paymentStartAt = startedAt,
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
            }

            is PaymentManager.WechatPayResult.Cancelled -> {
                println("⚠️ [PaymentScreen] 收到微信回调取消")
                // A cancel is taken from the callback alone, with no backend check, and the repay
                // option is shown.
                paymentStatus.value = PaymentStatus.CANCELLED
                errorMessage.value = "用户取消支付"
                showRepayment.value = true
            }

            is PaymentManager.WechatPayResult.Failed -> {
                println("❌ [PaymentScreen] 收到微信回调失败: ${result.error}")
                paymentStatus.value = PaymentStatus.FAILED
                // A Failed result with a null error shows the generic failure text instead.
                errorMessage.value = result.error ?: "支付失败"
                showRepayment.value = true
            }
        }
    }
}
