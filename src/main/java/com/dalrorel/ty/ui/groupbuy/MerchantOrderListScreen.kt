/*
 * Shows a merchant's group-buy orders and lets the merchant call or message the buyer, verify an
 * order, or open its detail in a bottom sheet. All UI state lives in remembered MutableStates. An
 * order chosen for verification moves from verifyTarget (the confirmation dialog) to
 * confirmedTarget, and that starts a keyed effect that verifies and reloads; verifyingOrderId
 * marks the request in flight. handleCall and handleMessage run their network calls in the
 * screen's coroutine scope and report failures through NotificationManager. performVerify pairs
 * every accepted start on MerchantOrderVerifyGuard with either markSuccess or finish, and
 * MerchantOrderDetailScreen keeps one ViewModel per order id.
 */
package com.dalrorel.ty.ui.groupbuy

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.MerchantOrder
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.message.ChatDetailScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.MerchantOrderDetailViewModel
import com.dalrorel.ty.viewmodel.MerchantOrderDetailViewModelFactory
import com.dalrorel.ty.viewmodel.MerchantOrderListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 商家团购订单：订单列表，联系买家 (电话、私信)，核销待使用的订单，查看订单详情。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MerchantOrderListScreen(onBack: () -> Unit) {
    // While this is set, the chat screen for the item is composed; onOpenChat sets it and the
    // chat's back clears it.
    val chatItem = remember { mutableStateOf<UnifiedMessageItem?>(null) }
    val onOpenChat: (UnifiedMessageItem) -> Unit = { chatItem.value = it }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: MerchantOrderListViewModel = viewModel()
    val orders = viewModel.orders.collectAsState()
    val hasMore = viewModel.hasMore.collectAsState()
    val isLoadingMore = viewModel.isLoadingMore.collectAsState()
    // Holds the gokey of the order being verified, or null; performVerify sets and clears it.
    val verifyingOrderId = remember { mutableStateOf<String?>(null) }
    val selectedOrderId = remember { mutableStateOf<String?>(null) }
    // Verification takes two steps: verifyTarget is the order waiting in the confirmation dialog,
    // and confirmedTarget is the one the merchant accepted.
    val verifyTarget = remember { mutableStateOf<MerchantOrder?>(null) }
    val confirmedTarget = remember { mutableStateOf<MerchantOrder?>(null) }
    // Keyed on Unit, so orders load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadOrders(true) }
    // The effect exists only while confirmedTarget is non-null and restarts when a different order
    // is confirmed; setting it to null removes the effect and cancels its block if still running.
    confirmedTarget.value?.let { target ->
        LaunchedEffect(target, block = VerifyAndReloadEffect(target, viewModel, verifyingOrderId, confirmedTarget))
    }
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsMerchantOrderListScreenKt.`lambda$_526807363`)
            ComposableSingletonsMerchantOrderListScreenKt.`lambda$_2110924932`()
        }
        LazyColumn(Modifier.weight(1f)) {
            val items = orders.value
            // gokey is the item key, so it must be unique among the loaded orders, because Lazy
            // lists throw on duplicate keys.
            items(items.size, key = { items[it].gokey }) { index ->
                OrderItemContent(items, context, scope, onOpenChat, viewModel, verifyingOrderId, selectedOrderId, verifyTarget, hasMore, orders, index)
            }
            // A trailing item is added only while a further page is loading.
            if (isLoadingMore.value) item(content = ComposableSingletonsMerchantOrderListScreenKt.`lambda$327998812`)
        }
    }
    // Confirm clears verifyTarget and hands the same order to confirmedTarget; dismissing or
    // cancelling only clears it, so nothing is verified.
    verifyTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { verifyTarget.value = null },
            confirmButton = {
                TextButton(onClick = { verifyTarget.value = null; confirmedTarget.value = target }, content = ComposableSingletonsMerchantOrderListScreenKt.`lambda$1462568370`)
            },
            dismissButton = { TextButton(onClick = { verifyTarget.value = null }, content = ComposableSingletonsMerchantOrderListScreenKt.`lambda$_938065040`) },
            title = ComposableSingletonsMerchantOrderListScreenKt.`lambda$8118603`,
            text = ComposableSingletonsMerchantOrderListScreenKt.`lambda$955285546`
        )
    }
    chatItem.value?.let { item -> ChatDetailScreen(item = item, onBack = { chatItem.value = null }) }
    // The sheet stays open while selectedOrderId is set; both the sheet's dismiss and the detail's
    // close button clear it.
    selectedOrderId.value?.let { orderId ->
        ModalBottomSheet(onDismissRequest = { selectedOrderId.value = null }, containerColor = ThemeColor.bg) {
            MerchantOrderDetailScreen(orderId = orderId, onClose = { selectedOrderId.value = null })
        }
    }
}

/**
 * A card for one order: tapping anywhere calls onSelect, while the call, message and verify
 * buttons call their own callbacks.
 */
@Composable
internal fun MerchantOrderCard(
    order: MerchantOrder,
    isVerifying: Boolean,
    onSelect: () -> Unit,
    onCall: () -> Unit,
    onMessage: () -> Unit,
    onVerifyClick: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onSelect).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(order.gname.orEmpty(), Modifier.weight(1f), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // orderStatusLabel turns the numeric orderStat into the label shown in the primary
            // colour.
            Text(orderStatusLabel(order.orderStat), color = ThemeColor.primary, fontSize = 13.sp)
        }
        // A null uname leaves only the leading blanks, e.g. quantity 2 gives "  ×2  实付 ¥" followed
        // by formatPrice of payAmount.
        Text("${order.uname.orEmpty()}  ×${order.quantity}  实付 ¥${formatPrice(order.payAmount)}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(order.gokey, Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 11.sp)
            TextButton(onClick = onCall) { Text("电话", color = ThemeColor.font, fontSize = 13.sp) }
            TextButton(onClick = onMessage) { Text("私信", color = ThemeColor.font, fontSize = 13.sp) }
            // Only orders whose orderStat is 21 get the verify button, and it is disabled while
            // isVerifying is true, so a second tap cannot start another request.
            if (order.orderStat == 21) {
                TextButton(onClick = onVerifyClick, enabled = !isVerifying, content = ComposableSingletonsMerchantOrderListScreenKt.`lambda$_589965458`)
            }
        }
    }
}

/** Dials the buyer's phone from the order detail. */
internal fun handleCall(context: Context, scope: CoroutineScope, order: MerchantOrder) {
    scope.launch {
        // The phone number is fetched from the order detail on each tap; a thrown error or a
        // missing level of the response becomes null.
        val phone = runCatching { DalrorelApplication.apiService.getMerchantOrderDetail(order.gokey).data?.data?.uphone }.getOrNull()
        // Null and blank numbers both show the error instead of dialing.
        if (phone.isNullOrBlank()) {
            NotificationManager.showError("暂无买家电话")
        } else {
            // ACTION_DIAL only opens the dialer with the number filled in; FLAG_ACTIVITY_NEW_TASK
            // lets the start succeed when context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** Opens a private chat with the buyer. */
internal fun handleMessage(scope: CoroutineScope, order: MerchantOrder, onOpenChat: (UnifiedMessageItem) -> Unit) {
    scope.launch {
        // A failed request and a response without data both end as null and stop with an error.
        val session = runCatching { DalrorelApplication.apiService.createChatSession(receiverId = order.uid) }.getOrNull()?.data
        if (session == null) {
            NotificationManager.showError("创建会话失败")
            return@launch
        }
        // The unnamed values fill unreadCount, isPinned, pinOrder, isOnline, aiAvatarId and
        // conversationId in that order, as privateChatItem names them. lastMessageTime takes the
        // session's mtime, or else the current time in seconds, e.g. 1,700,000,000,000 ms becomes
        // 1,700,000,000.
        onOpenChat(
            UnifiedMessageItem(
                id = session.id.toString(),
                itemType = "private_chat",
                name = order.uname.orEmpty(),
                avatar = null,
                lastMessage = session.content ?: "",
                lastMessageTime = (session.mtime ?: (System.currentTimeMillis() / 1000).toInt()).toLong(),
                0, false, 0, false, null, null,
                sessionId = session.id,
                toUid = order.uid,
                null, null
            )
        )
    }
}

/** Verifies the order (its key stands for the use code), guarded against a second submission; onResult tells success. */
internal suspend fun performVerify(
    verifyingOrderId: MutableState<String?>,
    verifyTarget: MutableState<MerchantOrder?>,
    target: MerchantOrder,
    onResult: (Boolean) -> Unit
) {
    val code = target.gokey
    // If the guard refuses the start, the function returns at once: no state changes and onResult
    // is never called, so callers must not wait on it.
    if (!MerchantOrderVerifyGuard.tryStart(code)) return
    // Marks this code as in flight before the request starts.
    verifyingOrderId.value = code
    val response = runCatching { DalrorelApplication.apiService.verifyGroupBuyUseCode(code) }.getOrNull()
    // Success means the response has a status of exactly 200; a thrown call, a null response or
    // any other status counts as failure.
    val ok = response?.get("status")?.asInt == 200
    if (ok) {
        // Success and failure each close the guard exactly once, through markSuccess or finish.
        MerchantOrderVerifyGuard.markSuccess(code)
        NotificationManager.showSuccess("核销成功")
    } else {
        MerchantOrderVerifyGuard.finish()
        // The server's message, if there is one, is passed as detail; it is null when the call
        // threw.
        NotificationManager.showError("核销失败", response?.get("message")?.asString)
    }
    // Both states are cleared before onResult, so the UI is idle again when the caller reacts.
    verifyingOrderId.value = null
    verifyTarget.value = null
    onResult(ok)
}

/** One merchant order's buyer, product, amounts and times. */
@Composable
fun MerchantOrderDetailScreen(orderId: String, onClose: () -> Unit) {
    // Keying by order id gives each order its own ViewModel; without the key, the first instance
    // and its factory's id would be reused for every later order in the same store.
    val viewModel: MerchantOrderDetailViewModel = viewModel(key = "merchant_order_$orderId", factory = MerchantOrderDetailViewModelFactory(orderId))
    // Reloads whenever orderId changes.
    LaunchedEffect(orderId) { viewModel.loadDetail() }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("订单详情", Modifier.weight(1f), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = onClose, content = ComposableSingletonsMerchantOrderDetailScreenKt.`lambda$1788003831`)
        }
        val detail = viewModel.orderDetail
        // While there is no detail, isLoading decides between the loading text and the not-found
        // text.
        if (detail == null) {
            Text(if (viewModel.isLoading) "加载中..." else "订单不存在", color = ThemeColor.fontSecondary)
        } else {
            Text(detail.gname.orEmpty(), color = ThemeColor.font, fontSize = 15.sp)
            Text("买家 ${detail.uname.orEmpty()}  ${detail.uphone.orEmpty()}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
            Text("订单号 ${detail.gokey}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
            Text("${orderStatusLabel(detail.orderStat)}  实付 ¥${formatPrice(detail.payAmount)}", color = ThemeColor.font, fontSize = 14.sp)
        }
        Spacer(Modifier.padding(8.dp))
    }
}
