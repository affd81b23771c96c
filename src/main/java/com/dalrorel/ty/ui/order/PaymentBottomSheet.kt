/*
 * Shows a modal sheet where the user picks WeChat or Alipay and starts a payment, then tracks the
 * result from two sources: a collector on the WeChat result flow and a polling loop against the
 * payment status API. All flow state lives in MutableState holders created once in
 * PaymentBottomSheet and passed by reference to the top-level helpers, PaymentResultCollector and
 * PaymentSubmitAction, so every writer changes the same values the UI renders. startPolling starts
 * polling, which runs checkPaymentStatusOnce every two seconds. stopPolling cancels it and also
 * clears the start time that maybeShowRepayment measures from. When a payment stays pending too
 * long or polling runs out, showRepayment opens RepaymentScreen, whose callbacks either reset the
 * flow or close the sheet.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.payment.PaymentManager
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Cancels the running poll, if any, and clears both the job and the start time. With
 * paymentStartAt cleared, maybeShowRepayment returns early until startPolling sets a new start, so
 * late pending results of a stopped attempt cannot open the repayment prompt.
 */
internal fun stopPolling(pollingJob: MutableState<Job?>, paymentStartAt: MutableState<Long?>) {
    pollingJob.value?.cancel()
    pollingJob.value = null
    paymentStartAt.value = null
}

// 支付开始后仍未完成时，按等待时长展示重新支付
private fun maybeShowRepayment(
    paymentStartAt: MutableState<Long?>,
    showRepayment: MutableState<Boolean>,
    paymentStatus: MutableState<PaymentFlowStatus>
) {
    // Without a start time (no poll running, or polling stopped) there is nothing to measure, so
    // nothing changes.
    val startAt = paymentStartAt.value ?: return
    val elapsed = System.currentTimeMillis() - startAt
    // Only the first crossing acts, since both branches require showRepayment to be false. Checks
    // run every two seconds after the start, so about the third pending result lands past 5 000 ms
    // and marks CANCELLED. FAILED is chosen only when no earlier pending check opened the prompt
    // before 10 000 ms had passed.
    if (elapsed > 10_000 && !showRepayment.value) {
        paymentStatus.value = PaymentFlowStatus.FAILED
        showRepayment.value = true
    } else if (elapsed > 5_000 && !showRepayment.value) {
        paymentStatus.value = PaymentFlowStatus.CANCELLED
        showRepayment.value = true
    }
}

/**
 * Makes one status request for the current order and updates the shared state. A pending result
 * goes to maybeShowRepayment. A paid result stops polling, hides the repayment prompt and sets
 * SUCCESS. A failed response, null data or any other status changes nothing, so polling simply
 * tries again on its next round.
 */
internal suspend fun checkPaymentStatusOnce(
    apiService: ApiService,
    onPaymentSuccess: () -> Unit,
    existingOrderKey: MutableState<String?>,
    pollingJob: MutableState<Job?>,
    paymentStartAt: MutableState<Long?>,
    showRepayment: MutableState<Boolean>,
    paymentStatus: MutableState<PaymentFlowStatus>,
    hasNotifiedSuccess: MutableState<Boolean>
) {
    // Read at call time, so a key written after polling started is still used.
    val currentOrderKey = existingOrderKey.value
    if (currentOrderKey.isNullOrBlank()) {
        println("⚠️ [PaymentBottomSheet] 订单号为空，无法检查状态")
        return
    }

    try {
        val response = apiService.checkPaymentStatus(currentOrderKey)
        if (response.isSuccess && response.data != null) {
            val currentStatus = response.data.status
            // 11-待支付，12-已支付
            println("📡 [PaymentBottomSheet] 支付状态: $currentStatus (11=待支付, 12=已支付)")

            if (currentStatus == 11) {
                // Pending leaves the status alone apart from the timed repayment prompt, and
                // polling carries on.
                maybeShowRepayment(paymentStartAt, showRepayment, paymentStatus)
                return
            }

            if (currentStatus == 12) {
                // This cancels the polling job even when the call runs inside it; the loop in
                // startPolling checks for SUCCESS right after and returns.
                stopPolling(pollingJob, paymentStartAt)
                showRepayment.value = false
                paymentStatus.value = PaymentFlowStatus.SUCCESS
                // The flag makes the callback fire once per attempt even if several callers
                // sharing these holders see status 12; resetPayment and the pay button clear it.
                if (!hasNotifiedSuccess.value) {
                    println("✅ [PaymentBottomSheet] 检测到支付成功，触发成功回调")
                    hasNotifiedSuccess.value = true
                    onPaymentSuccess()
                }
            }
        }
    } catch (e: Exception) {
        // Request or parsing failures are logged and swallowed, so a single failed request does
        // not end the poll.
        println("⚠️ [PaymentBottomSheet] 检查支付状态失败: ${e.message}")
    }
}

/**
 * Starts one background poll for the current order. A second call while a job is still active
 * returns early without touching the start time, so the repayment timers keep measuring from the
 * first start.
 */
internal fun startPolling(
    scope: CoroutineScope,
    pollingJob: MutableState<Job?>,
    paymentStartAt: MutableState<Long?>,
    apiService: ApiService,
    onPaymentSuccess: () -> Unit,
    existingOrderKey: MutableState<String?>,
    showRepayment: MutableState<Boolean>,
    paymentStatus: MutableState<PaymentFlowStatus>,
    hasNotifiedSuccess: MutableState<Boolean>
) {
    val currentJob = pollingJob.value
    if (currentJob != null && currentJob.isActive) {
        return
    }

    // Set before launching so the first check, two seconds later, already has a start time to
    // compare against.
    paymentStartAt.value = System.currentTimeMillis()

    pollingJob.value = scope.launch {
        val maxPollingTimeSeconds = 60
        val intervalSeconds = 2

        // 60 / 2 gives 30 rounds, each waiting 2 000 ms before its request, so the loop spans at
        // least 60 seconds plus request time.
        repeat(maxPollingTimeSeconds / intervalSeconds) {
            delay(intervalSeconds * 1000L)

            checkPaymentStatusOnce(apiService, onPaymentSuccess, existingOrderKey, pollingJob, paymentStartAt, showRepayment, paymentStatus, hasNotifiedSuccess)

            // Leaves as soon as a check reports success, so the timeout branch below cannot
            // overwrite it.
            if (paymentStatus.value == PaymentFlowStatus.SUCCESS) {
                return@launch
            }
        }

        // 轮询超时
        if (!showRepayment.value && paymentStatus.value != PaymentFlowStatus.SUCCESS) {
            // Reached after all 30 rounds without success. If a prompt is already shown (for
            // example CANCELLED after five seconds), its status is kept.
            paymentStatus.value = PaymentFlowStatus.FAILED
            showRepayment.value = true
        }
    }
}

/**
 * Holds the state for one payment sheet and wires it to the payment helpers. The pay button resets
 * the flow and hands execution to PaymentSubmitAction, a LaunchedEffect feeds WeChat results to
 * PaymentResultCollector, and RepaymentScreen is drawn on top while showRepayment is true.
 * orderKey only seeds the current order key. createPayment is handed to PaymentSubmitAction and
 * amount to RepaymentScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentBottomSheet(
    orderKey: String? = null,
    amount: Double = 0.0,
    createPayment: (suspend () -> String)? = null,
    onDismiss: () -> Unit,
    onPaymentSuccess: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val apiService = DalrorelApplication.apiService

    // Each state is kept both as a holder, for the helpers that write it, and as a delegated var
    // for use here; both refer to the same value.
    val selectedMethodState = remember { mutableStateOf(PaymentMethod.WECHAT) }
    var selectedMethod by selectedMethodState
    val isProcessingState = remember { mutableStateOf(false) }
    var isProcessing by isProcessingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val paymentStatusState = remember { mutableStateOf(PaymentFlowStatus.PENDING) }
    var paymentStatus by paymentStatusState
    val showRepaymentState = remember { mutableStateOf(false) }
    var showRepayment by showRepaymentState
    val paymentStartAtState = remember { mutableStateOf<Long?>(null) }
    val hasNotifiedSuccessState = remember { mutableStateOf(false) }
    var hasNotifiedSuccess by hasNotifiedSuccessState
    val pollingJobState = remember { mutableStateOf<Job?>(null) }
    // remember keeps the first orderKey; later changes reach this state only through the
    // LaunchedEffect below, and only when non-blank.
    val existingOrderKeyState = remember { mutableStateOf(orderKey) }
    var existingOrderKey by existingOrderKeyState

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Returns the flow to its initial PENDING state and stops polling; clearing showRepayment
    // hides RepaymentScreen. The selected method and the order key are kept.
    fun resetPayment() {
        stopPolling(pollingJobState, paymentStartAtState)
        isProcessing = false
        errorMessage = null
        paymentStatus = PaymentFlowStatus.PENDING
        showRepayment = false
        hasNotifiedSuccess = false
    }

    // Zero-argument shorthand for the top-level stopPolling with this sheet's holders.
    fun stopPolling(): Unit = stopPolling(pollingJobState, paymentStartAtState)

    // 监听微信支付结果 - 使用全局 Manager 🔥
    LaunchedEffect(orderKey) {
        // 传入了订单号时，更新当前订单号
        if (orderKey?.isNotBlank() == true) {
            existingOrderKey = orderKey
        }

        // Collection runs in the effect's coroutine. The coroutine is cancelled and restarted when
        // orderKey changes, and cancelled when the sheet leaves composition.
        PaymentManager.wechatResultFlow.collect(
            PaymentResultCollector(
                paymentStatusState, apiService, onPaymentSuccess, existingOrderKeyState, pollingJobState,
                paymentStartAtState, showRepaymentState, hasNotifiedSuccessState, errorMessageState
            )
        )
    }

    // Swipe or outside-tap dismissal is ignored while isProcessing is true, matching the disabled
    // close button.
    ModalBottomSheet(
        onDismissRequest = { if (!isProcessing) onDismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = ThemeColor.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 40.dp)
        ) {
            // 标题栏
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "选择支付方式",
                    color = ThemeColor.font,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                IconButton(
                    onClick = { if (!isProcessing) onDismiss() },
                    enabled = !isProcessing
                ) {
                    TyCloseGlyphIcon(
                        modifier = Modifier.size(22.dp),
                        iconShape = TyCloseIconShape.HEADER,
                        tint = ThemeColor.font
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 支付方式列表
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The cards are disabled during processing, so the selection cannot change under a
                // running submission.
                PaymentMethodCard(
                    method = PaymentMethod.WECHAT,
                    selected = selectedMethod == PaymentMethod.WECHAT,
                    onClick = { selectedMethod = PaymentMethod.WECHAT },
                    enabled = !isProcessing
                )
                PaymentMethodCard(
                    method = PaymentMethod.ALIPAY,
                    selected = selectedMethod == PaymentMethod.ALIPAY,
                    onClick = { selectedMethod = PaymentMethod.ALIPAY },
                    enabled = !isProcessing
                )
            }

            // 错误信息
            errorMessage?.let { error ->
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFF3B30).copy(alpha = 0.1f)
                    )
                ) {
                    Text(
                        text = error,
                        modifier = Modifier.padding(12.dp),
                        color = Color(0xFFFF3B30),
                        fontSize = 13.sp
                    )
                }
            }

            // Shown only while the shared status is PROCESSING. This composable never sets that
            // value itself, so the card only reflects writes from the helpers.
            if (paymentStatus == PaymentFlowStatus.PROCESSING) {
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = ThemeColor.surface
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TyLoadingIndicator(
                            modifier = Modifier.size(16.dp),
                            color = ThemeColor.primary,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "正在确认支付结果...",
                            color = ThemeColor.font,
                            fontSize = 13.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 立即支付按钮
            Button(
                onClick = {
                    if (activity == null) {
                        // Without an activity nothing is submitted, and the error card shows the
                        // reason.
                        println("❌ [PaymentBottomSheet] 无法获取Activity上下文")
                        println("   - context=${context::class.java.name}")
                        errorMessage = "无法获取Activity上下文"
                        return@Button
                    }

                    stopPolling()
                    showRepayment = false
                    hasNotifiedSuccess = false
                    isProcessing = true
                    errorMessage = null
                    paymentStatus = PaymentFlowStatus.PENDING

                    coroutineScope.launch {
                        // Polling, the prompt and the success flag were cleared just above, so the
                        // new attempt starts fresh. The helper gets the same holders and the scope
                        // from rememberCoroutineScope, which is cancelled when the sheet leaves
                        // composition, so whatever it writes shows up in this sheet.
                        PaymentSubmitAction(
                            createPayment, apiService, activity, existingOrderKeyState, isProcessingState,
                            errorMessageState, paymentStatusState, showRepaymentState, selectedMethodState,
                            paymentStartAtState, coroutineScope, pollingJobState, onPaymentSuccess, hasNotifiedSuccessState
                        ).execute()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !isProcessing,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeColor.primary,
                    contentColor = ThemeColor.fonts
                )
            ) {
                if (isProcessing) {
                    TyLoadingIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ThemeColor.fonts,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text("处理中...", fontSize = 16.sp)
                } else {
                    Text("立即支付", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Drawn outside the ModalBottomSheet whenever showRepayment is true. The first callback resets
    // the flow so the user can pay again; the second stops polling, hides the prompt and closes
    // the sheet.
    if (showRepayment) {
        RepaymentScreen(
            existingOrderKey ?: "",
            amount,
            {
                resetPayment()
            },
            {
                stopPolling()
                showRepayment = false
                onDismiss()
            }
        )
    }
}

/**
 * One selectable row for a payment method: icon, title, and a filled or outlined circle for the
 * selected state. The Card ignores clicks while enabled is false.
 */
@Composable
private fun PaymentMethodCard(
    method: PaymentMethod,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = ThemeColor.surface.copy(alpha = 0.8f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 图标
            Icon(
                painter = painterResource(
                    when (method) {
                        // This when has no else, so it compiles only while its branches cover
                        // every PaymentMethod; a new method needs a drawable here.
                        PaymentMethod.WECHAT -> R.drawable.ic_wechat_pay
                        PaymentMethod.ALIPAY -> R.drawable.ic_alipay
                    }
                ),
                contentDescription = method.title,
                modifier = Modifier.size(24.dp),
                tint = ThemeColor.font
            )

            // 标题
            Text(
                text = method.title,
                color = ThemeColor.font,
                fontSize = 16.sp
            )

            // Takes the free width so the selection icon sits at the right edge.
            Spacer(modifier = Modifier.weight(1f))

            // 选中状态
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "已选中",
                    modifier = Modifier.size(24.dp),
                    tint = ThemeColor.accent
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.Circle,
                    contentDescription = "未选中",
                    modifier = Modifier.size(24.dp),
                    tint = Color.Gray
                )
            }
        }
    }
}
