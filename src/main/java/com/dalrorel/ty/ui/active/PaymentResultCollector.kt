/*
 * Receives WeChat Pay results as a flow collector and routes each one to a handler, passing along
 * the same Compose state holders it was built with so the UI and the helper functions read and
 * write shared values. A success launches a coroutine in the given scope that checks the join
 * status once and starts polling if that check does not settle it. A cancellation or failure goes
 * to its own handler with a user-facing message. The caller must have set isLaunchingPayment to
 * true and left hasFinished false before results arrive, or every result is dropped.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.payment.PaymentManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** 收集微信支付结果并处理成功/取消/失败 */
internal class PaymentResultCollector(
    private val scope: CoroutineScope,
    private val isLaunchingPayment: MutableState<Boolean>,
    private val hasFinished: MutableState<Boolean>,
    private val apiService: ApiService,
    private val currentJid: MutableState<String>,
    private val pollAttempts: MutableState<Int>,
    private val pollingJob: MutableState<Job?>,
    private val paymentState: MutableState<ActiveJoinPaymentState>,
    private val showRepaymentSheet: MutableState<Boolean>,
    private val estimatedPayAmount: Double,
    private val shouldPresentSuccessSheet: Boolean,
    private val completedJid: MutableState<String?>,
    private val paidAmountForResult: MutableState<Double?>,
    private val showSuccessSheet: MutableState<Boolean>,
    private val onJoinSuccess: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val errorMessage: MutableState<String?>
) : FlowCollector<com.dalrorel.ty.payment.PaymentManager.WechatPayResult> {

    /**
     * Called once for each result the flow emits; only the Success branch suspends work, and it
     * moves that work into a new coroutine.
     */
    override suspend fun emit(value: com.dalrorel.ty.payment.PaymentManager.WechatPayResult) {
        val result = value
        // Results that arrive when no payment launch is in progress, or after the flow has
        // finished, are ignored, so a late or repeated result cannot change state twice.
        if (!isLaunchingPayment.value || hasFinished.value) {
            // 未在发起支付或已结束，不处理
        } else when (result) {
            is PaymentManager.WechatPayResult.Success -> {
                val scope = scope
                // Launching here lets emit return at once instead of holding the collector while
                // the network check runs.
                scope.launch {
                    val done = checkJoinStatusOnce(
                        apiService, currentJid, pollAttempts, pollingJob,
                        isLaunchingPayment, paymentState, showRepaymentSheet, estimatedPayAmount,
                        shouldPresentSuccessSheet,
                        hasFinished,
                        completedJid, paidAmountForResult, showSuccessSheet,
                        onJoinSuccess, onDismiss, shouldDismissIfSettled = true
                    )
                    // hasFinished is read again because it may have changed during the check;
                    // polling starts only when the single check returned false and nothing has
                    // finished.
                    if (!done && !hasFinished.value) {
                        startPolling(
                            scope, pollingJob, pollAttempts, apiService, currentJid,
                            isLaunchingPayment, paymentState, showRepaymentSheet, estimatedPayAmount,
                            shouldPresentSuccessSheet,
                            hasFinished,
                            completedJid, paidAmountForResult, showSuccessSheet,
                            onJoinSuccess, onDismiss
                        )
                    }
                }
            }
            is PaymentManager.WechatPayResult.Cancelled -> handlePaymentCancelled(
                pollingJob, isLaunchingPayment, paymentState, showRepaymentSheet,
                errorMessage, "微信支付已取消，可重试"
            )
            is PaymentManager.WechatPayResult.Failed -> {
                // A null error falls back to the generic failure message.
                val msg = result.error
                handlePaymentFailed(
                    pollingJob, isLaunchingPayment, paymentState, showRepaymentSheet,
                    errorMessage, msg ?: "微信支付失败"
                )
            }
        }
    }
}
