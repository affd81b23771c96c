/*
 * Runs one payment attempt. It reuses or creates an order key, asks the API for payment
 * parameters, then starts the WECHAT or ALIPAY channel through PaymentManager. Progress is
 * reported only by writing into the MutableState holders the caller passes in. Early failures
 * clear the processing flag, store a message and mark the status FAILED. A started channel's
 * callback result goes, with the same holders, to the matching start-result handler on the main
 * dispatcher.
 */
package com.dalrorel.ty.ui.order

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.payment.PaymentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class PaymentSubmitAction(
    private val onSubmitOrder: (suspend () -> String?)?,
    private val apiService: ApiService,
    private val activity: Activity,
    private val existingOrderKey: MutableState<String?>,
    private val isProcessing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val paymentStatus: MutableState<PaymentFlowStatus>,
    private val showRepayment: MutableState<Boolean>,
    private val selectedPaymentMethod: MutableState<PaymentMethod>,
    private val paymentStartAt: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val pollingJob: MutableState<Job?>,
    private val onPaymentSuccess: () -> Unit,
    private val hasNotifiedSuccess: MutableState<Boolean>
) {
    /**
     * Returns once the channel call has been made, because the channel's outcome arrives later
     * through its callback. On that path execute itself never resets isProcessing.
     */
    suspend fun execute() {
        try {
            // A non-blank key from an earlier attempt is reused, so a retry pays the same order
            // instead of submitting a new one.
            var orderKey = existingOrderKey.value

            if (orderKey.isNullOrBlank()) {
                // With no key and no way to create one, the attempt fails at once and
                // showRepayment is raised.
                if (onSubmitOrder == null) {
                    isProcessing.value = false
                    errorMessage.value = "订单信息缺失，请重新提交"
                    paymentStatus.value = PaymentFlowStatus.FAILED
                    showRepayment.value = true
                    return
                }
                println("🧾 [PaymentBottomSheet] 创建订单中...")
                // An exception from onSubmitOrder becomes a null key with its message kept, so it
                // falls into the same failure branch below.
                orderKey = try {
                    onSubmitOrder.invoke()
                } catch (e: Exception) {
                    errorMessage.value = e.message ?: "创建订单失败"
                    null
                }
                if (orderKey.isNullOrBlank()) {
                    isProcessing.value = false
                    // Keeps a message stored by the catch above; only a plain null or blank return
                    // gets the generic text.
                    if (errorMessage.value.isNullOrBlank()) {
                        errorMessage.value = "创建订单失败"
                    }
                    paymentStatus.value = PaymentFlowStatus.FAILED
                    showRepayment.value = true
                    return
                }
                // Stored before paying, so any failure from here on still leaves the key for the
                // next attempt.
                existingOrderKey.value = orderKey
            }
            println("💰 [PaymentBottomSheet] 发起支付: 订单=$orderKey")

            // paytype is the enum's numeric value, for example 11 for WECHAT.
            val paymentResponse = apiService.initiatePayment(
                okey = orderKey,
                paytype = selectedPaymentMethod.value.value,
                paychn = 2
            )

            // This branch and the catch below leave showRepayment unchanged, unlike the two
            // order-creation failures.
            if (!paymentResponse.isSuccess || paymentResponse.data == null) {
                isProcessing.value = false
                errorMessage.value = paymentResponse.message ?: "获取支付参数失败"
                paymentStatus.value = PaymentFlowStatus.FAILED
                return
            }

            val paymentData = paymentResponse.data
            // Each channel reports through a callback. MainScope().launch moves the handler onto
            // the main dispatcher before it writes the state holders.
            when (selectedPaymentMethod.value) {
                PaymentMethod.WECHAT -> {
                    PaymentManager.processWechatPayment(paymentData) { success, message ->
                        MainScope().launch {
                            handleWechatStartResult(
                                success = success,
                                error = message,
                                isProcessing = isProcessing,
                                paymentStatus = paymentStatus,
                                paymentStartAt = paymentStartAt,
                                scope = scope,
                                pollingJob = pollingJob,
                                apiService = apiService,
                                onPaymentSuccess = onPaymentSuccess,
                                existingOrderKey = existingOrderKey,
                                showRepayment = showRepayment,
                                hasNotifiedSuccess = hasNotifiedSuccess,
                                errorMessage = errorMessage
                            )
                        }
                    }
                }
                PaymentMethod.ALIPAY -> {
                    // Only the ALIPAY path is given the Activity.
                    PaymentManager.processAlipayPayment(activity, paymentData) { success, message ->
                        MainScope().launch {
                            handleAlipayStartResult(
                                success = success,
                                error = message,
                                isProcessing = isProcessing,
                                paymentStatus = paymentStatus,
                                paymentStartAt = paymentStartAt,
                                scope = scope,
                                pollingJob = pollingJob,
                                apiService = apiService,
                                onPaymentSuccess = onPaymentSuccess,
                                existingOrderKey = existingOrderKey,
                                showRepayment = showRepayment,
                                hasNotifiedSuccess = hasNotifiedSuccess,
                                errorMessage = errorMessage
                            )
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Any exception thrown above ends here, including one from initiatePayment, and the
            // order key already stored is kept.
            isProcessing.value = false
            errorMessage.value = error.message ?: "支付失败"
            println("❌ [PaymentBottomSheet] 异常: ${error.message}")
            paymentStatus.value = PaymentFlowStatus.FAILED
        }
    }
}
