package com.dalrorel.ty.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

    var selectedStatus by remember { mutableStateOf(OrderStatus.ALL) }
    var orders by remember { mutableStateOf<List<OrderListItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }

    // 支付面板状态
    var showPayment by remember { mutableStateOf(false) }
    var paymentOrderNo by remember { mutableStateOf<String?>(null) }
    var paymentAmount by remember { mutableStateOf(0.0) }

    var isRefreshing by remember { mutableStateOf(false) }

    // 加载订单数据
    LaunchedEffect(selectedStatus) {
        // The effect is keyed on selectedStatus, but the work runs in the screen-wide scope, not
        // the effect's own coroutine. A tab change therefore does not cancel the earlier request,
        // and a slow older response can overwrite orders after a newer one.
        scope.launch {
            isLoading = true
            // An empty status value (the ALL tab) is sent as null, so the request carries no
            // status filter rather than an empty one.
            val result = apiService.getOrderList(
                page = 1,
                pageSize = 20,
                status = selectedStatus.value.ifEmpty { null }
            )
            result.onSuccess { page ->
                orders = page.list
            }
            // isLoading is cleared whether the request succeeded or failed. On failure, orders
            // keeps whatever the previous tab loaded, so the skeleton shows only when the list is
            // empty and the empty state can appear for a failed load.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    OrderListTitle()
                },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        OrderListBackIcon()
                    }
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
                onStatusSelected = { selectedStatus = it }
            )

            // 订单列表
            if (isLoading && orders.isEmpty()) {
                // The skeleton is shown only for the first load of an empty list. A reload with
                // orders already present keeps the old cards on screen without an indicator.
                ProgressiveSkeletonList(
                    modifier = Modifier.fillMaxSize(),
                    count = 6,
                    spacing = 12.dp,
                    horizontalPadding = 16.dp,
                    firstItemTopPadding = 16.dp,
                    maxAlpha = 0.52f,
                    itemCornerRadius = 16.dp,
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
                    items(orders) { order ->
                        DSOrderCard(
                            item = order.toDSItem(),
                            onCardClicked = {
                                val no = order.orderNo
                                if (no.isNotEmpty()) {
                                    // A non-empty orderNo is passed straight to onSelect, which
                                    // the caller treats as opening the detail page.
                                    onSelect(no) // 有订单编号说明有详情页，跳转详情页
                                } else {
                                    // An empty string is still passed rather than skipping the
                                    // call, so the caller receives every tap and must handle ""
                                    // itself.
                                    onSelect("") // 没有订单编号，保持兼容跳转物流页
                                }
                            },
                            onPrimaryActionClicked = when (order.actions.primary) {
                                "cancel" -> {
                                    // PrimaryDarkButton：取消订单
                                    {
                                        scope.launch {
                                            // The result of cancelOrder is not checked. The list
                                            // is reloaded after it either way, so the card's shown
                                            // state follows the server rather than the tap.
                                            apiService.cancelOrder(order.orderNo)
                                            val result = apiService.getOrderList(
                                                page = 1,
                                                pageSize = 20,
                                                status = selectedStatus.value.ifEmpty { null }
                                            )
                                            result.onSuccess { page ->
                                                orders = page.list
                                            }
                                        }
                                    }
                                }
                                "pay" -> {
                                    // PrimaryDarkButton：立即支付 → 弹支付面板
                                    {
                                        paymentOrderNo = order.orderNo
                                        // The amount is captured when the button is tapped. The
                                        // sheet shows this snapshot even if a later reload changes
                                        // the order.
                                        paymentAmount = order.totalAmount.toDouble()
                                        showPayment = true
                                    }
                                }
                                "track" -> {
                                    // PrimaryDarkButton：查看物流
                                    {
                                        // Tracking reuses onSelect with the order number. Which
                                        // page it opens is up to the caller.
                                        onSelect(order.orderNo)
                                    }
                                }
                                else -> null
                            },
                            onSecondaryActionClicked = when (order.actions.secondary) {
                                "detail" -> {
                                    { onSelect(order.orderNo) }
                                }
                                else -> null
                            }
                        )
                    }
                }
            }
        }
    }

    // 支付面板
    if (showPayment && paymentOrderNo != null) {
        // The !! holds because this branch is entered only when paymentOrderNo is non-null in the
        // same composition.
        PaymentBottomSheet(
            orderNo = paymentOrderNo!!,
            orderAmount = paymentAmount,
            onDismiss = {
                showPayment = false
                paymentOrderNo = null
                paymentAmount = 0.0
            },
            onPaymentSuccess = {
                showPayment = false
                paymentOrderNo = null
                paymentAmount = 0.0
                scope.launch {
                    val result = apiService.getOrderList(
                        page = 1,
                        pageSize = 20,
                        status = selectedStatus.value.ifEmpty { null }
                    )
                    result.onSuccess { page ->
                        orders = page.list
                    }
                }
            }
        )
    }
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
