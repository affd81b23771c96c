package com.dalrorel.ty.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.OrderListItem
import com.dalrorel.ty.ui.components.ProgressiveSkeletonList
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor

import kotlinx.coroutines.launch

/**
 * 订单列表页
 */
@Composable
fun OrderListScreen(
    onDismiss: () -> Unit,
    /** 点击订单回调，传入 orderNo */
    onSelect: (String) -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val apiService = DalrorelApplication.apiService

    val selectedStatusState = remember { mutableStateOf(OrderStatus.ALL) }
    val ordersState = remember { mutableStateOf<List<OrderListItem>>(emptyList()) }
    val isLoadingState = remember { mutableStateOf(false) }
    val selectedStatus by selectedStatusState
    val orders by ordersState
    val isLoading by isLoadingState

    // 支付页状态
    val showPaymentSheet = remember { mutableStateOf(false) }
    val paymentOrderKey = remember { mutableStateOf("") }
    val paymentOrderAmount = remember { mutableStateOf(0.0) }

    // 加载订单数据
    LaunchedEffect(selectedStatus) {
        loadOrderList(apiService, isLoadingState, selectedStatusState, ordersState)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的订单", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text("返回", color = ThemeColor.font) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                    titleContentColor = ThemeColor.font
                )
            )
        },
        containerColor = ThemeColor.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 状态切换 Tab
            StatusTabsRow(
                status = selectedStatus,
                onStatusSelected = { selectedStatusState.value = it }
            )

            // 订单列表
            if (isLoading && orders.isEmpty()) {
                // The skeleton is shown only for the first load of an empty list.
                ProgressiveSkeletonList(
                    modifier = Modifier.fillMaxSize(),
                    count = 6,
                    itemSpacing = 12.dp,
                    horizontalPadding = 16.dp,
                    topPadding = 16.dp,
                    cornerRadius = 16.dp,
                    lineCount = 2
                )
            } else if (orders.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        UnifiedEmptyStateIcon(modifier = Modifier.size(60.dp))
                        Text(
                            text = "暂无订单",
                            color = ThemeColor.font,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = "快去选购心仪的商品吧",
                            color = ThemeColor.fontSecondary,
                            fontSize = 14.sp
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(orders, key = { it.okey }) { order ->
                        OrderCard(
                            order = order,
                            onClick = OrderClickAction(order, onSelect),
                            onCancel = CancelOrderClickAction(scope, order, apiService, selectedStatusState, ordersState),
                            onPay = OpenPaymentAction(order, paymentOrderKey, paymentOrderAmount, showPaymentSheet)
                        )
                    }
                }
            }
        }
    }

    // 支付页：待付款订单再次支付
    if (showPaymentSheet.value && paymentOrderKey.value.isNotEmpty()) {
        PaymentScreen(
            orderNumber = paymentOrderKey.value,
            amount = paymentOrderAmount.value,
            onDismiss = { showPaymentSheet.value = false },
            onPaymentSuccess = {
                showPaymentSheet.value = false
                scope.launch { refreshOrderList(apiService, selectedStatusState, ordersState) }
            }
        )
    }
}

/** 订单卡片：订单号、状态、商品、金额；待付款订单可取消或支付。 */
@Composable
private fun OrderCard(order: OrderListItem, onClick: () -> Unit, onCancel: () -> Unit, onPay: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("订单号 ${order.okey}", color = ThemeColor.fontSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(order.odrstattext, color = ThemeColor.primary, fontSize = 13.sp)
        }
        order.goods.forEach { goods ->
            Text("${goods.pname.orEmpty()} × ${goods.number}", color = ThemeColor.font, fontSize = 14.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("共${order.qty}件  实付 ¥${order.payamt}", color = ThemeColor.font, fontSize = 14.sp, modifier = Modifier.weight(1f))
            if (order.odrstat == OrderStatus.UNPAID.value) {
                TextButton(onClick = onCancel) { Text("取消订单", color = ThemeColor.fontSecondary) }
                TextButton(onClick = onPay) { Text("立即支付", color = ThemeColor.primary) }
            }
        }
    }
}

internal fun getSelectedStatus(state: MutableState<OrderStatus>): OrderStatus = state.value

internal fun setOrders(state: MutableState<List<OrderListItem>>, value: List<OrderListItem>) {
    state.value = value
}

internal fun getOrders(state: MutableState<List<OrderListItem>>): List<OrderListItem> = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPaymentOrderKey(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setPaymentOrderAmount(state: MutableState<Double>, value: Double) {
    state.value = value
}

internal fun setShowPaymentSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 状态切换 Tab 行
 */
@Composable
private fun StatusTabsRow(
    status: OrderStatus,
    onStatusSelected: (OrderStatus) -> Unit
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Tabs are listed in the enum's declaration order, so reordering OrderStatus reorders the
        // row.
        items(OrderStatus.values().size) { index ->
            val displayStatus = OrderStatus.values()[index]
            // Selection is by enum identity, so exactly one tab is highlighted at a time.
            val isSelected = status == displayStatus
            Box(
                modifier = Modifier
                    .background(
                        if (isSelected) ThemeColor.bgt.copy(alpha = 0.9f)
                        else ThemeColor.bgs.copy(alpha = 0.6f),
                        RoundedCornerShape(16.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = ThemeColor.font.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(16.dp)
                    )
                    .clickable { onStatusSelected(displayStatus) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Text(
                    text = displayStatus.displayName,
                    color = if (isSelected) ThemeColor.font else ThemeColor.fontSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
                )
            }
        }
    }
}
