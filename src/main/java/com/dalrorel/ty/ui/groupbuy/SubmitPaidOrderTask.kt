/*
 * Submits a paid group-buy order through submitPaidOrder and maps its callbacks onto Compose
 * state. The submitting flag is mirrored, and a returned order key is stored before the payment
 * sheet opens. On failure the error message is stored and shown.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.GroupBuyStock

/** 提交付费拼团订单：拿到 orderKey 后展示支付 sheet */
internal suspend fun submitPaidOrderTask(
    apiService: ApiService,
    product: GroupBuyProduct,
    stock: GroupBuyStock,
    integralDiscount: Double,
    useIntegral: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    orderKey: MutableState<String>,
    showPaymentSheet: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>
) {
    // Read once before submitting, so toggling during the request does not change the discount
    // sent.
    val useIntegralState = useIntegral.getUseIntegral()
    // For example, a 5.0 discount with useIntegral off is sent as 0.0.
    val discount = if (useIntegralState) integralDiscount else 0.0
    // Unlike the free-order path, no isFreeProduct flag is passed here.
    submitPaidOrder(
        apiService = apiService,
        product = product,
        stock = stock,
        integralDiscount = discount,
        setIsSubmitting = {
            isSubmitting.setIsSubmitting(it)
        },
        onShowPaymentSheet = { key ->
            orderKey.setOrderKey(key)
            showPaymentSheet.setShowPaymentSheet(true)
        },
        setError = {
            errorMessage.setErrorMessage(it)
            showError.setShowError(true)
        }
    )
}
