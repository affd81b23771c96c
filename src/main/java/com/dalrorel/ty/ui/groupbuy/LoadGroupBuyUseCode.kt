/*
 * Turns two Compose states into the loading and result callbacks passed to
 * generateOrRefreshUseCode.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.UseCodeInfo

internal suspend fun loadGroupBuyUseCode(
    orderId: String,
    isLoadingCode: MutableState<Boolean>,
    useCode: MutableState<UseCodeInfo?>
) {
    // Each callback only assigns its state; nothing here reads them back.
    generateOrRefreshUseCode(
        orderId,
        { loading -> isLoadingCode.value = loading },
        { code -> useCode.value = code }
    )
}
