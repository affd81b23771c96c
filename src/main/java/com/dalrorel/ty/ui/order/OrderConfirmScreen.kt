/*
 * Builds the order confirmation page. One launch effect fetches the order form, fills the address
 * from the form or from the default address, and reads the coin balance. Everything shown is
 * derived from that state on each composition. Submitting checks the address and sends the order
 * with the coin deduction. It then shows the payment screen, or goes straight to the success
 * screen when the server's needPay is 0. Both overlays need the returned order key, and every way
 * out of them ends in onDismiss.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.OrderAddress
import com.dalrorel.ty.data.api.OrderFormInfo
import com.dalrorel.ty.ui.address.AddressPickerSheet
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlinx.coroutines.launch

/**
 * 确认订单：收货地址、商品、特友币抵扣，提交后支付或直接完成。
 * [type] 1 = 购物车结算（[cids]），2 = 立即购买（[pid]、[apids]、[number]）。
 */
@Composable
fun OrderConfirmScreen(
    type: Int,
    cids: String,
    pid: Int,
    apids: String,
    number: Int,
    onDismiss: () -> Unit,
    onViewOrder: (String) -> Unit = {}
) {
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Null until the form loads, and the submit button stays disabled while it is null.
    var form by remember { mutableStateOf<OrderFormInfo?>(null) }
    val selectedAddress = remember { mutableStateOf<OrderAddress?>(null) }
    // Starts true, so the address card reads as loading until an address is found or the lookup
    // ends.
    val isLoadingAddress = remember { mutableStateOf(true) }
    val integralBalance = remember { mutableStateOf(0.0) }
    var useIntegral by remember { mutableStateOf(false) }
    var showAddressPicker by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var submittedOrder by remember { mutableStateOf<String?>(null) }
    var payAmount by remember { mutableStateOf(0.0) }
    var showPayment by remember { mutableStateOf(false) }
    var showSuccess by remember { mutableStateOf(false) }
    var isPaid by remember { mutableStateOf(false) }

    // Runs once per entry. The form request comes first, so an address carried in the form wins.
    // The default address is fetched only when none came back, including when the form request
    // failed. The balance is read last in every case.
    LaunchedEffect(Unit) {
        try {
            val response = apiService.getOrderForm(type, cids, apids, pid, number, 0)
            if (response.isSuccess && response.data != null) {
                form = response.data
                response.data.address?.let { selectedAddress.value = it }
            } else {
                errorMessage = response.message
            }
        } catch (e: Exception) {
            // A thrown error leaves the form null but does not stop the address and balance steps
            // below.
            errorMessage = e.message ?: "加载失败"
        }
        if (selectedAddress.value == null) loadDefaultAddress(apiService, selectedAddress, isLoadingAddress) else isLoadingAddress.value = false
        refreshUserBalance(apiService, integralBalance)
    }

    val current = form
    // Zero until the form loads, which also keeps the deduction at zero.
    val total = current?.payamt ?: 0.0
    // 特友币 10 个抵 1 元，最多抵扣到 0
    val deduction = if (useIntegral) minOf(integralBalance.value, total) else 0.0
    // Recomputed on every composition, so toggling the switch or a late balance updates the footer
    // at once. With a total of 25.00 and a balance of 8.5, the deduction is 8.50 and payable is
    // 16.50. With a balance of 30, the deduction is 25.00 and payable is 0.00.
    val payable = total - deduction

    Column(Modifier.fillMaxSize().background(ThemeColor.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) { Text("返回", color = ThemeColor.font) }
            Text("确认订单", color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                val address = selectedAddress.value
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface)
                        .clickable { showAddressPicker = true }.padding(16.dp)
                ) {
                    if (address == null) {
                        Text(if (isLoadingAddress.value) "加载地址中..." else "添加收货地址", color = ThemeColor.font, fontSize = 15.sp)
                    } else {
                        Text("${address.recver}  ${address.rectel}", color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text("${address.recreg} ${address.fullAddress}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    }
                }
            }
            items(current?.carts.orEmpty()) { cart ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    AsyncImage(model = cart.image, contentDescription = cart.title, contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)))
                    Column(Modifier.weight(1f)) {
                        Text(cart.title, color = ThemeColor.font, fontSize = 14.sp)
                        Text(cart.specs, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                        Text("¥${formatOrderAmount(cart.price)} × ${cart.number}", color = ThemeColor.font, fontSize = 13.sp)
                    }
                }
            }
            // The amounts block and the coin switch appear only once a form exists. The switch is
            // disabled unless the balance is above zero.
            if (current != null) {
                item {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("商品金额 ¥${formatOrderAmount(current.price)}", color = ThemeColor.font, fontSize = 14.sp)
                        Text("运费 ¥${formatOrderAmount(current.expfee)}", color = ThemeColor.font, fontSize = 14.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("特友币抵扣（可抵 ¥${formatOrderAmount(integralBalance.value)}）", color = ThemeColor.font, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Switch(checked = useIntegral, onCheckedChange = { useIntegral = it }, enabled = integralBalance.value > 0)
                        }
                    }
                }
            }
        }
        // Any load or submit error shows here in red, and starting a new submit clears it.
        errorMessage?.let { msg -> Text(msg, color = Color(0xFFFF3B30), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        Row(Modifier.fillMaxWidth().background(ThemeColor.surface).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("实付 ¥${formatOrderAmount(payable)}", color = ThemeColor.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // A missing address stops here with an error and no request. Otherwise isSubmitting
            // disables the button until the finally block runs, so a second tap cannot send the
            // order twice.
            Button(
                onClick = {
                    val address = selectedAddress.value
                    if (address == null) {
                        errorMessage = "请选择收货地址"
                        return@Button
                    }
                    isSubmitting = true
                    errorMessage = null
                    scope.launch {
                        try {
                            // The coin amount is sent as ten times the deduction, truncated: a
                            // deduction of 8.5 sends 85, and 3.456 sends 34.
                            val response = apiService.submitOrder(
                                cids, type, 1, (deduction * 10).toInt(), address.recver, address.rectel,
                                "${address.recreg} ${address.fullAddress}", apids, pid, number, 0
                            )
                            val data = response.data
                            if (response.isSuccess && data != null) {
                                CartEventBus.emit()
                                // The order key is stored after the cart bus is notified.
                                // payAmount keeps the payable amount from submit time, so toggling
                                // the switch afterwards does not change the amount shown later. A
                                // needPay other than 0 opens payment, while 0 marks the order paid
                                // and goes straight to success.
                                submittedOrder = data.okey
                                payAmount = payable
                                if (data.needPay != 0) showPayment = true else { isPaid = true; showSuccess = true }
                            } else {
                                errorMessage = response.message
                            }
                        } catch (e: Exception) {
                            errorMessage = e.message ?: "提交失败"
                        } finally {
                            isSubmitting = false
                        }
                    }
                },
                enabled = current != null && !isSubmitting,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary, contentColor = ThemeColor.fonts)
            ) { Text("提交订单", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        }
    }

    // The picker gets the current address id. Picking an address replaces it and closes the sheet,
    // so the card and the next submission use the new address.
    if (showAddressPicker) {
        AddressPickerSheet(
            selectedId = selectedAddress.value?.aid.orEmpty(),
            onDismiss = { showAddressPicker = false },
            onAddressSelected = { selectedAddress.value = it; showAddressPicker = false }
        )
    }
    // Both overlays read the key here. submittedOrder is set before either flag, so neither
    // overlay shows without an order number.
    val okey = submittedOrder
    if (showPayment && okey != null) {
        // Leaving payment dismisses the whole confirmation. Payment success clears the payment
        // flag, marks the order paid and shows the success screen.
        PaymentScreen(
            orderNumber = okey,
            amount = payAmount,
            onDismiss = onDismiss,
            onPaymentSuccess = { showPayment = false; isPaid = true; showSuccess = true }
        )
    }
    if (showSuccess && okey != null) {
        // Viewing the order closes this screen first, then passes the order key to the caller.
        PaymentSuccessScreen(
            orderNumber = okey,
            amount = payAmount,
            isPaid = isPaid,
            onDismiss = onDismiss,
            onContinue = onDismiss,
            onViewOrder = { onDismiss(); onViewOrder(it) }
        )
    }
}

/**
 * Rounds to two decimals using the default locale: 3.456 gives "3.46" and 16.5 gives "16.50".
 */
internal fun formatOrderAmount(amount: Double): String = String.format("%.2f", amount)
