/*
 * Connects submitFreeOrder's callbacks to Compose state: each callback writes into a MutableState
 * that the caller passes in. Receiving an order number also sets showPaymentSuccess to true, so
 * success shows up as that pair of writes.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderAddress

/**
 * 提交免费订单（管理state版本）
 */
suspend fun submitFreeOrderFromState(
    apiService: ApiService,
    productId: Int,
    apids: String,
    specs: String,
    quantity: Int,
    integralDiscount: Double,
    wheelCustomization: Map<String, Any>,
    selectedAddress: MutableState<OrderAddress?>,
    // 状态管理参数
    isSubmitting: MutableState<Boolean>,
    orderNumber: MutableState<String>,
    showPaymentSuccess: MutableState<Boolean>,
    errorMessage: MutableState<String>,

) {
   // The address is read once here, so if selectedAddress changes while the order is being
   // submitted, the order still uses this address.
   val currentAddr=selectedAddress.value
    submitFreeOrder(
        apiService = apiService,
        productId = productId,
        apids = apids,
        specs = specs,
        quantity = quantity,
        selectedAddress =currentAddr,
        integralDiscount = integralDiscount,
        wheelCustomization = wheelCustomization,

        // 状态回调
        isSubmitting = { isSubmitting.value = it },
        orderNumber = {
            orderNumber.value = it
            showPaymentSuccess.value = true
        },
        errorMessage = {
            errorMessage.value = it
        }
    )
}
