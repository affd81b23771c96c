package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MerchantOrder
import com.dalrorel.ty.viewmodel.MerchantOrderListViewModel

/**
 * Effect that verifies target and reloads the order list afterwards.
 */
class VerifyAndReloadEffect(
    private val target: MerchantOrder,
    private val viewModel: MerchantOrderListViewModel,
    private val verifyingOrderId: MutableState<String?>,
    private val verifyTarget: MutableState<MerchantOrder?>
) : suspend kotlinx.coroutines.CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        performVerify(verifyingOrderId, verifyTarget, target) { verified ->
            if (verified) {
                // Reload only on success; true is passed as the loadOrders argument, so a failed
                // verify leaves the list unchanged.
                viewModel.loadOrders(true)
            }
        }
    }
}
