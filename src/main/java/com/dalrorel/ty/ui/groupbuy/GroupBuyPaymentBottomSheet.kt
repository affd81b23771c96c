/*
 * Runs a group-buy payment inside a modal bottom sheet: the user picks WeChat Pay or Alipay, the
 * server is asked to start the payment, and the result is handed to PaymentManager. The server's
 * pay status is then checked to confirm the outcome. The sheet's state lives in remembered
 * MutableState holders that are passed into top-level helpers, so polling and status checks change
 * what the sheet shows from outside the composable. startPolling keeps one job at a time, and
 * hasNotifiedSuccess limits success reports to one per attempt. stopPolling clears the job and the
 * start time on dismiss or when the sheet leaves composition. Status 12 means paid and 11 still
 * waiting; 30 checks without success end FAILED with repayment offered.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyPayRequest
import com.dalrorel.ty.data.api.PaymentData
import com.dalrorel.ty.payment.PaymentManager
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 团购支付流程状态 */
internal enum class GroupBuyPaymentStatusFlow { IDLE, PROCESSING, SUCCESS, FAILED, CANCELLED }

/**
 * Small setters and one reader over the sheet's holders, so helpers outside the composable write
 * the same state the sheet reads.
 */
internal fun setIsProcessing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPaymentStatus(state: MutableState<GroupBuyPaymentStatusFlow>, value: GroupBuyPaymentStatusFlow) { state.value = value }
internal fun readPaymentStatus(state: MutableState<GroupBuyPaymentStatusFlow>): GroupBuyPaymentStatusFlow = state.value
internal fun setPaymentStartAt(state: MutableState<Long?>, value: Long) { state.value = value }
internal fun setErrorMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun setShowRepayment(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Stops the polling job and clears the start time, so no late check offers repayment. */
internal fun stopPolling(pollingJobState: MutableState<Job?>, paymentStartAtState: MutableState<Long?>) {
    pollingJobState.value?.cancel()
    pollingJobState.value = null
    paymentStartAtState.value = null
}

/** Asks the server once; 12 (已支付) ends the flow with onPaymentSuccess, 11 (待支付) offers repayment after 10 s. */
internal suspend fun checkPaymentStatusOnce(
    apiService: ApiService,
    orderKey: String,
    onPaymentSuccess: () -> Unit,
    pollingJobState: MutableState<Job?>,
    paymentStartAtState: MutableState<Long?>,
    showRepaymentState: MutableState<Boolean>,
    paymentStatusState: MutableState<GroupBuyPaymentStatusFlow>,
    hasNotifiedSuccessState: MutableState<Boolean>
) {
    try {
        val response = apiService.checkGroupBuyPaymentStatus(orderKey)
        val status = response.data?.status
        // A failed or status-less response is ignored, and the next poll simply tries again.
        if (!response.isSuccess || status == null) return
        if (status == 12) {
            stopPolling(pollingJobState, paymentStartAtState)
            setShowRepayment(showRepaymentState, false)
            setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.SUCCESS)
            // Several checks may see 12 during one attempt, and this flag lets onPaymentSuccess
            // fire only once until the next pay press resets it.
            if (!hasNotifiedSuccessState.value) {
                hasNotifiedSuccessState.value = true
                onPaymentSuccess()
            }
        } else if (status == 11) {
            val startAt = paymentStartAtState.value ?: return
            // Example: with startAt at 0, a check at 8 s does nothing, while the first check after
            // more than 10 000 ms turns repayment on; once shown, it is not set again.
            if (System.currentTimeMillis() - startAt > 10_000 && !showRepaymentState.value) {
                setShowRepayment(showRepaymentState, true)
            }
        }
    } catch (e: Exception) {
        // Exceptions are only logged, so one failed check does not end polling.
        println("⚠️ [GroupBuyPayment] 检查支付状态失败: ${e.message}")
    }
}

/** Checks every 2 s for about 60 s; an active job is kept. Without success the flow ends FAILED with repayment offered. */
internal fun startPolling(
    scope: CoroutineScope,
    pollingJobState: MutableState<Job?>,
    paymentStartAtState: MutableState<Long?>,
    apiService: ApiService,
    orderKey: String,
    onPaymentSuccess: () -> Unit,
    showRepaymentState: MutableState<Boolean>,
    paymentStatusState: MutableState<GroupBuyPaymentStatusFlow>,
    hasNotifiedSuccessState: MutableState<Boolean>
) {
    // A second call while a job is active returns at once, keeping the earlier job and its start
    // time.
    if (pollingJobState.value?.isActive == true) return
    pollingJobState.value = scope.launch {
        // 30 rounds with a 2000 ms wait each give about 60 s before the failed state.
        repeat(30) {
            delay(2000)
            checkPaymentStatusOnce(apiService, orderKey, onPaymentSuccess, pollingJobState, paymentStartAtState, showRepaymentState, paymentStatusState, hasNotifiedSuccessState)
            // On success, checkPaymentStatusOnce has already called stopPolling, which cancels
            // this same job. This status check then leaves the loop, so the FAILED lines below are
            // skipped.
            if (readPaymentStatus(paymentStatusState) == GroupBuyPaymentStatusFlow.SUCCESS) return@launch
        }
        // Reached only after 30 checks without success; a cancel that arrives while delay is
        // waiting ends the job before these lines run.
        setPaymentStatus(paymentStatusState, GroupBuyPaymentStatusFlow.FAILED)
        setShowRepayment(showRepaymentState, true)
    }
}

/**
 * 团购支付：[title] is the order key (gokey) of the order just created. WeChat Pay or Alipay through PaymentManager,
 * then the server's pay status decides success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupBuyPaymentBottomSheet(title: String, amount: Double, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val apiService = DalrorelApplication.apiService
    // true selects WeChat Pay and false Alipay, with WeChat as the default.
    val useWechat = remember { mutableStateOf(true) }
    val isProcessing = remember { mutableStateOf(false) }
    val paymentStatus = remember { mutableStateOf(GroupBuyPaymentStatusFlow.IDLE) }
    val paymentStartAt = remember { mutableStateOf<Long?>(null) }
    val pollingJob = remember { mutableStateOf<Job?>(null) }
    val showRepayment = remember { mutableStateOf(false) }
    // Reset on every pay press, so each attempt can report success once.
    val hasNotifiedSuccess = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Collects WeChat results for as long as the sheet is shown with this title. Each result goes
    // to WechatPayResultCollector, along with the same holders the poller uses.
    LaunchedEffect(title) {
        PaymentManager.wechatResultFlow.collect(
            WechatPayResultCollector(paymentStatus, apiService, title, onSuccess, pollingJob, paymentStartAt, showRepayment, hasNotifiedSuccess, errorMessage)
        )
    }
    // When the sheet leaves composition, the job and start time are cleared just as on dismiss.
    DisposableEffect(Unit) { onDispose { stopPolling(pollingJob, paymentStartAt) } }

    // Dismissing stops polling first, so no check keeps running for a sheet that is gone.
    ModalBottomSheet(
        onDismissRequest = { stopPolling(pollingJob, paymentStartAt); onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("支付订单", color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("¥${formatPrice(amount)}", color = ThemeColor.font, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // Each pair is a value for useWechat plus its label, and the choice is locked while
            // isProcessing is true.
            listOf(true to "微信支付", false to "支付宝").forEach { (wechat, label) ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(if (useWechat.value == wechat) ThemeColor.primary.copy(alpha = 0.15f) else ThemeColor.bgs)
                        .clickable(enabled = !isProcessing.value) { useWechat.value = wechat }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, color = ThemeColor.font, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (useWechat.value == wechat) Text("✓", color = ThemeColor.primary, fontSize = 15.sp)
                }
            }
            when {
                paymentStatus.value == GroupBuyPaymentStatusFlow.PROCESSING -> Text("支付确认中...", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                paymentStatus.value == GroupBuyPaymentStatusFlow.CANCELLED -> Text("支付已取消", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                // A FAILED state with an empty message shows no status line.
                errorMessage.value.isNotEmpty() && paymentStatus.value == GroupBuyPaymentStatusFlow.FAILED ->
                    Text(errorMessage.value, color = ThemeColor.fontSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(4.dp))
            // The press clears the previous attempt's error, repayment offer and success flag
            // before launching.
            Button(
                onClick = {
                    isProcessing.value = true
                    errorMessage.value = ""
                    showRepayment.value = false
                    hasNotifiedSuccess.value = false
                    scope.launch {
                        // The method is read once here, so start routes to the handler for the
                        // method chosen at press time.
                        val wechat = useWechat.value
                        val start = { ok: Boolean, error: String? ->
                            if (wechat) handleWechatPayStart(ok, error, isProcessing, paymentStatus, paymentStartAt, scope, pollingJob, apiService, title, onSuccess, showRepayment, hasNotifiedSuccess, errorMessage)
                            else handleAlipayPayStart(ok, error, isProcessing, paymentStatus, paymentStartAt, scope, pollingJob, apiService, title, onSuccess, showRepayment, hasNotifiedSuccess, errorMessage)
                        }
                        // A thrown exception becomes a null response and is treated like a failed
                        // one, using 发起支付失败 unless the server sent a message.
                        val response = runCatching { apiService.initiateGroupBuyPayment(GroupBuyPayRequest(title)) }.getOrNull()
                        val data = response?.data
                        if (response == null || !response.isSuccess || data == null) {
                            start(false, response?.message ?: "发起支付失败")
                            return@launch
                        }
                        // The gokey returned by the server, not title, is passed on as okey.
                        val paymentData = PaymentData(okey = data.gokey, param = data.param)
                        // Alipay needs an Activity; without one, the start callback reports
                        // failure with no message, while the WeChat path does not use it.
                        val activity = context.findActivity()
                        if (wechat) PaymentManager.processWechatPayment(paymentData, start)
                        else if (activity != null) PaymentManager.processAlipayPayment(activity, paymentData, start)
                        else start(false, null)
                    }
                },
                enabled = !isProcessing.value && paymentStatus.value != GroupBuyPaymentStatusFlow.PROCESSING,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary, contentColor = ThemeColor.fonts)
            ) {
                // After repayment is offered, the same button reads 重新支付 and starts a new attempt
                // for the same order.
                Text(if (showRepayment.value) "重新支付" else "立即支付", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
