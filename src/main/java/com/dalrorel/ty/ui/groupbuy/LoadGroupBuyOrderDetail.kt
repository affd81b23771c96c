/*
 * Fetches a group-buy order by id and stores it in Compose state. For qualifying orders it then
 * loads the use code, and it reports any failure as a notification.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupBuyOrderDetail
import com.dalrorel.ty.data.api.UseCodeInfo
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadGroupBuyOrderDetail(
    orderId: String,
    detail: MutableState<GroupBuyOrderDetail?>,
    isLoadingCode: MutableState<Boolean>,
    useCode: MutableState<UseCodeInfo?>,
    isLoading: MutableState<Boolean>
) {
    try {
        val response = DalrorelApplication.apiService.getGroupBuyOrderDetail(orderId)
        // A successful response whose data is null still counts as a failure and shows the
        // response message.
        if (response.isSuccess && response.data != null) {
            detail.value = response.data
            // The use code is only fetched for orders with status 21
            if (response.data.orderStat == 21) {
                loadGroupBuyUseCode(orderId, isLoadingCode, useCode)
            }
        } else {
            NotificationManager.showError("加载失败", response.message)
        }
    } catch (e: Exception) {
        NotificationManager.showError("加载失败", e.message ?: "请稍后重试")
    } finally {
        // This runs after success, error or exception alike, and only once any nested use-code
        // load has returned.
        isLoading.value = false
    }
}
