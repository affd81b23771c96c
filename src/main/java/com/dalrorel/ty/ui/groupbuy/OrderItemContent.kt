package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalrorel.ty.data.api.MerchantOrder
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.viewmodel.MerchantOrderListViewModel

/**
 * Item content for a lazy list of merchant orders; index must be valid for items, which is read
 * fresh on every call.
 */
class OrderItemContent(
    private val items: List<MerchantOrder>,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenChat: (UnifiedMessageItem) -> Unit,
    private val viewModel: MerchantOrderListViewModel,
    private val verifyingOrderId: MutableState<String?>,
    private val selectedOrderId: MutableState<String?>,
    private val verifyTarget: MutableState<MerchantOrder?>,
    private val hasMore: State<Boolean>,
    private val orders: State<List<MerchantOrder>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val order: MerchantOrder = items[index]
        val orderGokey = order.gokey
        // Card callbacks only write shared state or delegate; verification itself starts elsewhere
        // once verifyTarget is set.
        MerchantOrderCard(
            order = order,
            isVerifying = verifyingOrderId.value == orderGokey,
            onSelect = {
                selectedOrderId.value = orderGokey
            },
            onCall = {
                handleCall(context, scope, order)
            },
            onMessage = {
                handleMessage(scope, order, onOpenChat)
            },
            onVerifyClick = {
                verifyTarget.value = order
            }
        )

        // 自动分页加载
        if (hasMore.value && order == orders.value.lastOrNull()) {
            // Keyed on the last order's gokey so loadMore fires once per new tail; it reruns only
            // after a page appends a different last order.
            LaunchedEffect(orderGokey) {
                viewModel.loadMore()
            }
        }
    }
}
