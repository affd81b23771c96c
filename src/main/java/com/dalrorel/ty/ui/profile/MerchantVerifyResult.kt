/*
 * The outcome of one merchant verify, with its order when one was returned.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.GroupBuyOrderDetail

internal data class MerchantVerifyResult(
    val success: Boolean,
    val message: String,
    val order: GroupBuyOrderDetail?,
)
