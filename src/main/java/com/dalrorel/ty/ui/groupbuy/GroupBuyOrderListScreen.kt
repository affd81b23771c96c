/*
 * Lists the user's group-buy orders with a row of status filters, loading more pages as the end of
 * the list comes into view. The selected OrderStatus lives in local remembered state, and changing
 * it restarts a refresh load with that status's api value. The orders, loading flags and hasMore
 * come from GroupBuyOrderListViewModel flows. Each row shows image, name, quantity, paid amount
 * and a status label, and a tap passes the order's gokey to onOpenDetail. orderStatusLabel maps a
 * numeric order_stat to its label and is also used by the order detail screen.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.GroupBuyOrder
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.GroupBuyOrderListViewModel

/** 我的团购订单：按状态筛选，加载更多，点开订单详情 (gokey)。 */
@Composable
fun GroupBuyOrderListScreen(onBack: () -> Unit, onOpenDetail: (String) -> Unit) {
    val viewModel: GroupBuyOrderListViewModel = viewModel()
    val orders by viewModel.orders.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    // Held in the screen rather than the view model, so the filter returns to All whenever this
    // screen leaves composition.
    var status by remember { mutableStateOf(OrderStatus.All) }
    // Each filter change reloads from the first page with refresh = true, including the first
    // composition with All.
    LaunchedEffect(status) { viewModel.loadOrders(status.apiValue, refresh = true) }
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsGroupBuyOrderListScreenKt.`lambda$1804670353`)
            ComposableSingletonsGroupBuyOrderListScreenKt.`lambda$_1436126960`()
        }
        LazyRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the OrderStatus declaration order, and the selected one uses the
            // primary background with the fonts colour.
            items(OrderStatus.entries) { entry ->
                Text(
                    entry.label,
                    Modifier.clip(RoundedCornerShape(14.dp)).background(if (entry == status) ThemeColor.primary else ThemeColor.bgs)
                        .clickable { status = entry }.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (entry == status) ThemeColor.fonts else ThemeColor.font, fontSize = 13.sp
                )
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            // The empty text waits until loading has finished, so an empty list during a load
            // shows nothing rather than 暂无订单.
            if (orders.isEmpty() && !isLoading) {
                item { Text("暂无订单", Modifier.fillMaxWidth().padding(vertical = 80.dp), color = ThemeColor.fontSecondary, fontSize = 14.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center) }
            }
            // gokey serves both as the unique LazyColumn key and as the id passed to the detail
            // screen.
            items(orders, key = { it.gokey }) { order ->
                GroupBuyOrderRow(order) { onOpenDetail(order.gokey) }
            }
            // Only added when more pages exist and a first page is present, so an empty result
            // never asks for more.
            if (hasMore && orders.isNotEmpty()) {
                item {
                    // Fires when this trailing item is composed, that is, when it scrolls into
                    // view. It fires again each time orders.size changes while the item stays
                    // visible, so a load that adds nothing does not retrigger it.
                    LaunchedEffect(orders.size) { viewModel.loadMore() }
                    if (isLoadingMore) ComposableSingletonsGroupBuyOrderListScreenKt.`lambda$460122358`(this)
                }
            }
        }
    }
}

@Composable
private fun GroupBuyOrderRow(order: GroupBuyOrder, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the tile and its touch ripple inside the
    // rounded shape. The first padding spaces the tiles apart, and the last pads the content.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(order.imgsrc, order.gname, Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(ThemeColor.skeletonPrimary), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(order.gname.orEmpty(), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("×${order.quantity}  实付 ¥${formatPrice(order.payAmount)}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        Box { Text(orderStatusLabel(order.orderStat), color = ThemeColor.primary, fontSize = 13.sp) }
    }
}

/** The OrderStatus label of an order_stat value, or the raw value. */
internal fun orderStatusLabel(orderStat: Int): String =
    OrderStatus.entries.firstOrNull { it.apiValue == orderStat }?.label ?: orderStat.toString()
