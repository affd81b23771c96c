/*
 * Turns the current wheel selection state into an order payload and opens the order confirmation.
 * Each selection state's current value is passed to buildWheelCustomizationData. Its result is
 * wrapped, together with the product, spec and price fields, in a WheelOrderPayload, and then the
 * confirm flag is raised. An exception instead shows an error notification and leaves the confirm
 * flag unset. In every case, the finally block clears isPreparingOrder and hides the notification
 * identified by loadingId.
 */
package com.dalrorel.ty.ui.car

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.Product
import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun prepareWheelOrder(
    context: Context,
    detail: TeslaVehicleDetailInfo,
    product: Product,
    selectedSpecs: String,
    totalPrice: Double,
    selectedApids: String,
    loadingId: String,
    selectedFrame: MutableState<Bitmap?>,
    isFromImages: MutableState<Boolean>,
    selectedMediaUri: MutableState<Uri?>,
    selectedDiameterValue: MutableState<String>,
    selectedWidthValue: MutableState<String>,
    selectedCasePostId: MutableState<Long?>,
    selectedCaseVideoUrl: MutableState<String?>,
    orderPayload: MutableState<WheelOrderPayload?>,
    showOrderConfirm: MutableState<Boolean>,
    isPreparingOrder: MutableState<Boolean>
) {
    try {
        // Plain values are read from the states here, so later state changes do not alter the
        // customization data built for this payload.
        val customizationData = buildWheelCustomizationData(
            context = context,
            detail = detail,
            selectedFrame = selectedFrame.value,
            isFromImages = isFromImages.value,
            selectedMediaUri = selectedMediaUri.value,
            selectedDiameterValue = selectedDiameterValue.value,
            selectedWidthValue = selectedWidthValue.value,
            selectedCasePostId = selectedCasePostId.value,
            selectedCaseVideoUrl = selectedCaseVideoUrl.value
        )
        println("✅ [WheelCustomization] 定制数据已准备完成: $customizationData")

        orderPayload.value = WheelOrderPayload(
            productId = product.pid,
            productName = product.pname,
            productImage = product.imgsrc,
            specs = selectedSpecs,
            price = totalPrice,
            apids = selectedApids,
            wheelCustomization = customizationData
        )
        // This is raised only after orderPayload is assigned, so the confirmation never opens
        // without a payload.
        showOrderConfirm.value = true
    } catch (e: Exception) {
        println("❌ [WheelCustomization] 准备订单失败: ${e.message}")
        e.printStackTrace()
        NotificationManager.showError("定制订单失败", e.message ?: "请稍后重试")
    } finally {
        isPreparingOrder.value = false
        NotificationManager.hideNotification(loadingId)
    }
}
