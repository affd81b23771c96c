/*
 * Bridges free group-buy order submission to Compose state. submitFreeOrder receives callbacks
 * that toggle the submitting flag, store the returned order key and show payment success, or store
 * an error message and show the error.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.GroupBuyStock

/** 提交 0 元拼团订单：拿到 orderKey 后直接展示支付成功 */
internal suspend fun submitFreeOrderTask(
    apiService: ApiService,
    product: GroupBuyProduct,
    stock: GroupBuyStock,
    integralDiscount: Double,
    isFreeProduct: Boolean,
    isSubmitting: MutableState<Boolean>,
    orderKey: MutableState<String>,
    showPaymentSuccess: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>
) {
    // No payment sheet is involved: receiving a key sets showPaymentSuccess at once. The discount
    // and isFreeProduct are passed through unchanged.
    submitFreeOrder(
        apiService = apiService,
        product = product,
        stock = stock,
        integralDiscount = integralDiscount,
        isFreeProduct = isFreeProduct,
        setIsSubmitting = { setIsSubmitting(isSubmitting, it) },
        setOrderKey = {
            setOrderKey(orderKey, it)
            setShowPaymentSuccess(showPaymentSuccess, true)
        },
        setError = {
            setErrorMessage(errorMessage, it)
            setShowError(showError, true)
        }
    )
}
