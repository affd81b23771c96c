/*
 * Builds a suspend block that verifies the target order through performVerify and reloads the
 * order list only after a successful verification.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MerchantOrder
import com.dalrorel.ty.viewmodel.MerchantOrderListViewModel

internal fun VerifyAndReloadEffect(
    target: MerchantOrder,
    viewModel: MerchantOrderListViewModel,
    verifyingOrderId: MutableState<String?>,
    verifyTarget: MutableState<MerchantOrder?>
): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = {
    performVerify(verifyingOrderId, verifyTarget, target) { verified ->
        if (verified) {
            // When verification fails, nothing reloads and the list keeps its current data.
            viewModel.loadOrders(true)
        }
    }
}
