/*
 * Renders one merchant order row in a lazy list and asks the view model for the next page when
 * that row is the last loaded order. The card's callbacks write the shared state holders for
 * selection and verification, or pass the call and message work to handlers with the given
 * coroutine scope.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalrorel.ty.data.api.MerchantOrder
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.viewmodel.MerchantOrderListViewModel

@Composable
internal fun LazyItemScope.OrderItemContent(
    items: List<MerchantOrder>,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onOpenChat: (UnifiedMessageItem) -> Unit,
    viewModel: MerchantOrderListViewModel,
    verifyingOrderId: MutableState<String?>,
    selectedOrderId: MutableState<String?>,
    verifyTarget: MutableState<MerchantOrder?>,
    hasMore: State<Boolean>,
    orders: State<List<MerchantOrder>>,
    index: Int
) {
    val order: MerchantOrder = items[index]
    val orderGokey = order.gokey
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

    if (hasMore.value && order == orders.value.lastOrNull()) {
        // Keyed on gokey, so the load runs once for each order that is last, not on every
        // recomposition.
        LaunchedEffect(orderGokey) {
            viewModel.loadMore()
        }
    }
}
