/*
 * Drives a join from choice to settlement. The sheet keeps every step's state as remembered
 * MutableState values and passes them into the top-level helpers below, so those helpers change
 * the sheet directly. Confirming calls joinActive. When there is no pay parameter, the join is
 * checked once. Otherwise the join launches Alipay, whose callback starts polling when it reports
 * paid, or WeChat Pay, whose result comes back through PaymentManager.wechatResultFlow and is
 * handed to a PaymentResultCollector. A join settles only when the server reports paystat 1, and
 * hasFinished makes sure that happens once. When payment fails, or polling runs out, the confirm
 * button is relabelled for paying again.
 */
package com.dalrorel.ty.ui.active

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailResponse
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.PaymentData
import com.dalrorel.ty.payment.PaymentManager
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Together with the two-second interval, polling gives the server up to about 20 seconds to report
 * the payment.
 */
private const val MAX_POLL_ATTEMPTS = 10
private const val POLL_INTERVAL_MS = 2000L

/**
 * Joins an activity: a spec (when it has specs) and a count within the participant limits, then a free join is
 * done at once, a paid one goes through WeChat Pay or Alipay and is settled only when the server reports it paid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ActiveJoinPaymentSheet(
    detail: ActiveDetailResponse,
    initialSpecId: Long?,
    onDismiss: () -> Unit,
    onJoinSuccess: (String) -> Unit,
) {
    val apiService = DalrorelApplication.apiService
    // Null when the context is not an Activity; Alipay then cannot start, and the join goes down
    // the failure path.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    val specs = detail.active.specs
    // Starts from the passed spec, or else the first available one. It stays null when the
    // activity has no specs or none is available.
    val specId = remember { mutableStateOf(initialSpecId ?: specs.firstOrNull { it.effectiveIsAvailable }?.asid) }
    val qty = remember { mutableStateOf(1) }
    // Sent to the server on every join, even a free one where the channel choices are hidden.
    val payChannel = remember { mutableStateOf("wechat") }
    val isLaunchingPayment = remember { mutableStateOf(false) }
    // Set once by checkJoinStatusOnce so that a late poll or payment result cannot settle the same
    // join twice.
    val hasFinished = remember { mutableStateOf(false) }
    // Empty until the join response arrives, then used by every status check and poll.
    val currentJid = remember { mutableStateOf("") }
    val pollAttempts = remember { mutableStateOf(0) }
    // Holds the single polling coroutine; starting a new one or closing the sheet cancels the old
    // one first.
    val pollingJob = remember { mutableStateOf<Job?>(null) }
    val paymentState = remember { mutableStateOf(ActiveJoinPaymentState.IDLE) }
    val showRepaymentSheet = remember { mutableStateOf(false) }
    val completedJid = remember { mutableStateOf<String?>(null) }
    val paidAmountForResult = remember { mutableStateOf<Double?>(null) }
    val showSuccessSheet = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Null when no spec is chosen or the id matches none. The price then falls back to the
    // activity price, and the activity-wide limit counts.
    val spec = specs.firstOrNull { it.asid == specId.value }
    val unitPrice = spec?.price ?: detail.active.acvprice
    // The count stops at the spec's remaining places and the per-user limit, whichever is lower.
    val maxQty = listOfNotNull(
        spec?.remainingSlotsResolved,
        spec?.perUserLimitResolved ?: detail.active.limitNumP?.takeIf { it > 0 },
        detail.active.limitNum?.takeIf { it > 0 && spec == null }?.let { (it - detail.active.joins).coerceAtLeast(0) },
    ).minOrNull() ?: Int.MAX_VALUE
    // Recomputed on each recomposition. Price 25.0 with count 3 gives 75.0. For maxQty, 5
    // remaining places and a per-user limit of 2 give 2. With no spec, a limit of 30 with 28 joins
    // gives 2. No limits at all gives Int.MAX_VALUE.
    val estimatedPayAmount = unitPrice * qty.value

    // Runs once for the sheet's life. The collector receives the amount computed at first
    // composition, and true so that a settled join shows the success view.
    LaunchedEffect(Unit) {
        PaymentManager.wechatResultFlow.collect(
            PaymentResultCollector(
                scope, isLaunchingPayment, hasFinished, apiService, currentJid, pollAttempts, pollingJob, paymentState,
                showRepaymentSheet, estimatedPayAmount, true, completedJid, paidAmountForResult, showSuccessSheet,
                onJoinSuccess, onDismiss, errorMessage
            )
        )
    }

    // Cancelling the poll before dismissing stops any further status checks for this join.
    ModalBottomSheet(onDismissRequest = { pollingJob.value?.cancel(); onDismiss() }, containerColor = ThemeColor.bg) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = detail.active.title, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                IconButton(onClick = { pollingJob.value?.cancel(); onDismiss() }, content = ComposableSingletonsActiveJoinPaymentSheet.`lambda$395026038`)
            }
            // After settlement this view replaces the whole form; the early return skips every row
            // below it.
            if (showSuccessSheet.value) {
                Text(text = "报名成功", color = ThemeColor.font, fontSize = 16.sp)
                // The paid line is left out for a free join, whose amount is 0.
                paidAmountForResult.value?.takeIf { it > 0 }?.let { Text(text = "已支付 ¥$it", color = ThemeColor.fontt, fontSize = 13.sp) }
                // Done reports the settled join id, if one is set, before closing.
                Button(onClick = { completedJid.value?.let(onJoinSuccess); onDismiss() }) { Text(text = "完成") }
                return@Column
            }
            // Unavailable specs show but cannot be picked. Picking one resets the count to 1
            // because the new spec's maximum may be lower.
            specs.forEach { item ->
                SheetChoice(
                    text = "${item.displayInfo.title}  ${if (item.price > 0) "¥${item.price}" else "免费"}",
                    selected = item.asid == specId.value,
                    enabled = item.effectiveIsAvailable,
                ) { specId.value = item.asid; qty.value = 1 }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(text = "数量", color = ThemeColor.font, fontSize = 14.sp)
                // Minus stops at 1 and plus stops at maxQty, so the count stays in range.
                Button(onClick = { qty.value-- }, enabled = qty.value > 1) { Text(text = "-") }
                Text(text = qty.value.toString(), color = ThemeColor.font, fontSize = 14.sp)
                Button(onClick = { qty.value++ }, enabled = qty.value < maxQty) { Text(text = "+") }
            }
            // The channel choices show only when something is to be paid.
            if (estimatedPayAmount > 0) {
                SheetChoice(text = "微信支付", selected = payChannel.value == "wechat") { payChannel.value = "wechat" }
                SheetChoice(text = "支付宝", selected = payChannel.value == "alipay") { payChannel.value = "alipay" }
            }
            errorMessage.value?.let { Text(text = it, color = ThemeColor.accent, fontSize = 13.sp) }
            Button(
                onClick = {
                    errorMessage.value = null
                    scope.launch {
                        val response = runCatching {
                            // The values sent are the current state at tap time: count, channel
                            // and spec id.
                            apiService.joinActive(detail.active.aid, qty.value, payChannel.value, "app", 0, specId.value, 0)
                        }.getOrElse { errorMessage.value = it.message ?: "报名失败"; return@launch }
                        val data = response.data
                        // An unsuccessful answer and a missing body are both treated as a failed
                        // join.
                        if (!response.isSuccess || data == null) {
                            errorMessage.value = response.message.ifBlank { "报名失败" }
                            return@launch
                        }
                        // Stored before any check so that the check, polling and the WeChat
                        // collector all look at this join.
                        currentJid.value = data.jid
                        val payParam = data.payParam
                        if (payParam == null) {
                            // A free join is settled by the join itself.
                            checkJoinStatusOnce(
                                apiService, currentJid, pollAttempts, pollingJob, isLaunchingPayment, paymentState,
                                showRepaymentSheet, estimatedPayAmount, true, hasFinished, completedJid,
                                paidAmountForResult, showSuccessSheet, onJoinSuccess, onDismiss, shouldDismissIfSettled = true
                            )
                            // A free join never enters PROCESSING, so the button stays enabled.
                            return@launch
                        }
                        isLaunchingPayment.value = true
                        // PROCESSING disables the confirm button until a failure, cancellation or
                        // settlement changes the state.
                        paymentState.value = ActiveJoinPaymentState.PROCESSING
                        val paymentData = PaymentData(okey = data.jid, param = payParam)
                        // Only a failure to pay acts here: it cancels polling and offers paying
                        // again. Success is left to polling or to the WeChat result flow.
                        val completion: (Boolean, String?) -> Unit = { launched, message ->
                            if (!launched) {
                                handlePaymentFailed(pollingJob, isLaunchingPayment, paymentState, showRepaymentSheet, errorMessage, message ?: "支付失败")
                            }
                        }
                        if (payChannel.value == "alipay") {
                            if (activity == null) {
                                completion(false, null)
                                return@launch
                            }
                            // Alipay's paid answer does not settle the join by itself; polling
                            // waits for the server to report paystat 1.
                            PaymentManager.processAlipayPayment(activity, paymentData) { paid, message ->
                                completion(paid, message)
                                if (paid) startPolling(
                                    scope, pollingJob, pollAttempts, apiService, currentJid, isLaunchingPayment, paymentState,
                                    showRepaymentSheet, estimatedPayAmount, true, hasFinished, completedJid,
                                    paidAmountForResult, showSuccessSheet, onJoinSuccess, onDismiss
                                )
                            }
                        } else {
                            // Only a failure comes back through completion; a WeChat success is
                            // handled by the collector started above.
                            PaymentManager.processWechatPayment(paymentData, completion)
                        }
                    }
                },
                enabled = paymentState.value != ActiveJoinPaymentState.PROCESSING && (specs.isEmpty() || spec != null) && qty.value <= maxQty,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts)
            ) {
                // The repay label wins over the amount, and a zero amount shows the confirm label.
                Text(text = if (showRepaymentSheet.value) "重新支付" else if (estimatedPayAmount > 0) "支付 ¥$estimatedPayAmount" else "确认报名")
            }
        }
    }
}

/**
 * One selectable row; a disabled row is drawn in the muted colour and ignores taps.
 */
@Composable
private fun SheetChoice(text: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (enabled) ThemeColor.font else ThemeColor.fontt,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (selected) ThemeColor.accent.copy(alpha = 0.15f) else ThemeColor.shopBg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(10.dp)
    )
}

/**
 * Asks the server once whether the join is paid. When it is, the flow finishes: the success view shows, or the
 * sheet closes after [onJoinSuccess]. Answers whether the join was settled.
 */
internal suspend fun checkJoinStatusOnce(
    apiService: ApiService,
    currentJid: MutableState<String>,
    pollAttempts: MutableState<Int>,
    pollingJob: MutableState<Job?>,
    isLaunchingPayment: MutableState<Boolean>,
    paymentState: MutableState<ActiveJoinPaymentState>,
    showRepaymentSheet: MutableState<Boolean>,
    estimatedPayAmount: Double,
    shouldPresentSuccessSheet: Boolean,
    hasFinished: MutableState<Boolean>,
    completedJid: MutableState<String?>,
    paidAmountForResult: MutableState<Double?>,
    showSuccessSheet: MutableState<Boolean>,
    onJoinSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    shouldDismissIfSettled: Boolean,
): Boolean {
    // A failed request or a missing body gives null, which counts as not paid.
    val info = runCatching { apiService.getActiveJoinInfo(currentJid.value, System.currentTimeMillis().toString()) }.getOrNull()?.data
    // Anything but paystat 1 is unsettled. A join already finished returns false, so a second
    // caller never repeats the success steps.
    if (info?.paystat != 1 || hasFinished.value) return false
    hasFinished.value = true
    isLaunchingPayment.value = false
    showRepaymentSheet.value = false
    paymentState.value = ActiveJoinPaymentState.SUCCESS
    completedJid.value = currentJid.value
    // The server's amount wins over the local estimate, which is used only when the server gives
    // none.
    paidAmountForResult.value = info.payamt ?: estimatedPayAmount
    // Every caller here passes true, which shows the success view. With false the callback runs at
    // once and the sheet may close.
    if (shouldPresentSuccessSheet) {
        showSuccessSheet.value = true
    } else {
        onJoinSuccess(currentJid.value)
        if (shouldDismissIfSettled) onDismiss()
    }
    return true
}

/** Asks again every two seconds, at most ten times; an order still unpaid then may be paid again. */
internal fun startPolling(
    scope: CoroutineScope,
    pollingJob: MutableState<Job?>,
    pollAttempts: MutableState<Int>,
    apiService: ApiService,
    currentJid: MutableState<String>,
    isLaunchingPayment: MutableState<Boolean>,
    paymentState: MutableState<ActiveJoinPaymentState>,
    showRepaymentSheet: MutableState<Boolean>,
    estimatedPayAmount: Double,
    shouldPresentSuccessSheet: Boolean,
    hasFinished: MutableState<Boolean>,
    completedJid: MutableState<String?>,
    paidAmountForResult: MutableState<Double?>,
    showSuccessSheet: MutableState<Boolean>,
    onJoinSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each start cancels the previous loop and resets the count, so every payment attempt gets all
    // ten checks.
    pollingJob.value?.cancel()
    pollAttempts.value = 0
    pollingJob.value = scope.launch {
        // The delay comes before each check, so checks run at about 2, 4 and so on up to 20
        // seconds.
        while (pollAttempts.value < MAX_POLL_ATTEMPTS) {
            delay(POLL_INTERVAL_MS)
            pollAttempts.value++
            if (checkJoinStatusOnce(
                    apiService, currentJid, pollAttempts, pollingJob, isLaunchingPayment, paymentState, showRepaymentSheet,
                    estimatedPayAmount, shouldPresentSuccessSheet, hasFinished, completedJid, paidAmountForResult,
                    showSuccessSheet, onJoinSuccess, onDismiss, shouldDismissIfSettled = true
                )
            ) return@launch
        }
        // Reached only after ten unpaid answers. The order stays open and the button offers to pay
        // again.
        isLaunchingPayment.value = false
        paymentState.value = ActiveJoinPaymentState.FAILED
        showRepaymentSheet.value = true
    }
}

/**
 * Leaves the same state as a failure, except that the state is CANCELLED, so the user can retry
 * with the given message.
 */
internal fun handlePaymentCancelled(
    pollingJob: MutableState<Job?>,
    isLaunchingPayment: MutableState<Boolean>,
    paymentState: MutableState<ActiveJoinPaymentState>,
    showRepaymentSheet: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    message: String,
) {
    pollingJob.value?.cancel()
    isLaunchingPayment.value = false
    paymentState.value = ActiveJoinPaymentState.CANCELLED
    showRepaymentSheet.value = true
    errorMessage.value = message
}

/**
 * Stops polling, re-enables the confirm button by leaving PROCESSING, offers paying again and
 * shows the message.
 */
internal fun handlePaymentFailed(
    pollingJob: MutableState<Job?>,
    isLaunchingPayment: MutableState<Boolean>,
    paymentState: MutableState<ActiveJoinPaymentState>,
    showRepaymentSheet: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    message: String,
) {
    pollingJob.value?.cancel()
    isLaunchingPayment.value = false
    paymentState.value = ActiveJoinPaymentState.FAILED
    showRepaymentSheet.value = true
    errorMessage.value = message
}
