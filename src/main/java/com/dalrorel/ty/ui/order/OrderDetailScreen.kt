package com.dalrorel.ty.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.OrderDetail
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 订单详情：状态、收货信息、商品、金额与物流；待付款订单可支付。
 */
@Composable
fun OrderDetailScreen(orderId: String, onBack: () -> Unit) {
    var detail by remember { mutableStateOf<OrderDetail?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showPayment by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }

    LaunchedEffect(orderId, reloadKey) {
        try {
            val response = DalrorelApplication.apiService.getOrderDetail(orderId)
            if (response.isSuccess && response.data != null) detail = response.data else errorMessage = response.message
        } catch (e: Exception) {
            errorMessage = e.message ?: "加载失败"
        }
    }

    Column(Modifier.fillMaxSize().background(ThemeColor.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回", color = ThemeColor.font) }
            Text("订单详情", color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        val order = detail
        if (order == null) {
            Text(errorMessage ?: "加载中...", color = ThemeColor.fontSecondary, modifier = Modifier.padding(16.dp))
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(order.odrstattext, color = ThemeColor.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Column(Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(12.dp)).padding(16.dp)) {
                    Text("${order.recver}  ${order.rectel}", color = ThemeColor.font, fontSize = 15.sp)
                    Text(order.recdtl, color = ThemeColor.fontSecondary, fontSize = 13.sp)
                }
                Column(Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(12.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    order.goods.forEach { goods ->
                        Text("${goods.pname.orEmpty()} ${goods.atts.orEmpty()}  ¥${goods.price} × ${goods.number}", color = ThemeColor.font, fontSize = 14.sp)
                    }
                    Text("实付 ¥${order.payamt}", color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
                Column(Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(12.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("订单号 ${order.okey}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    Text("下单时间 ${order.otime11}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    if (!order.expno.isNullOrBlank()) Text("物流 ${order.expname.orEmpty()} ${order.expno}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                }
                if (order.odrstat == OrderStatus.UNPAID.value) {
                    TextButton(onClick = { showPayment = true }) { Text("立即支付", color = ThemeColor.primary) }
                }
            }
        }
    }
    val order = detail
    if (showPayment && order != null) {
        PaymentScreen(
            orderNumber = order.okey,
            amount = order.payamt.toDoubleOrNull() ?: order.pamt,
            onDismiss = { showPayment = false },
            onPaymentSuccess = { showPayment = false; reloadKey++ }
        )
    }
}
