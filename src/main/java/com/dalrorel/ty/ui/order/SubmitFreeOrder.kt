package com.dalrorel.ty.ui.order

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderAddress
import com.google.gson.Gson

/**
 * 提交免费订单：商品、规格、数量、收货地址与积分抵扣，轮毂定制数据以 JSON 随单提交（定制下单接口）。
 * 下单成功且无需支付时回传订单号；需要支付或失败时回传原因。
 */
suspend fun submitFreeOrder(
    apiService: ApiService,
    productId: Int,
    apids: String,
    specs: String,
    quantity: Int,
    selectedAddress: OrderAddress?,
    integralDiscount: Double,
    wheelCustomization: Map<String, Any>,
    isSubmitting: (Boolean) -> Unit,
    orderNumber: (String) -> Unit,
    errorMessage: (String) -> Unit,
) {
    if (selectedAddress == null) {
        errorMessage("请选择收货地址")
        return
    }
    isSubmitting(true)
    try {
        val params = mapOf(
            "pid" to productId.toString(),
            "apids" to apids,
            "specs" to specs,
            "number" to quantity.toString(),
            // 特友币按 10 个抵 1 元
            "integral" to (integralDiscount * 10).toInt().toString(),
            "recver" to selectedAddress.recver,
            "rectel" to selectedAddress.rectel,
            "recdtl" to "${selectedAddress.recreg} ${selectedAddress.fullAddress}",
            "customization" to Gson().toJson(wheelCustomization),
        )
        val response = apiService.submitWheelCustomizationOrder(params)
        val data = response.data
        when {
            !response.isSuccess || data == null -> errorMessage(response.message)
            data.needPay != 0 -> errorMessage("订单 ${data.okey} 需要支付")
            else -> orderNumber(data.okey)
        }
    } catch (e: Exception) {
        errorMessage(e.message ?: "提交失败")
    } finally {
        isSubmitting(false)
    }
}
