/*
 * Fetches the address list and preselects one address: the entry flagged as default, else the
 * first entry, else none. The result goes into the caller's Compose state. An API failure or an
 * exception is only logged and leaves selectedAddress unchanged.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.OrderAddress

/**
 * 加载默认地址（顶层函数）
 */
 suspend fun loadDefaultAddress(
    apiService: ApiService,
    selectedAddress: MutableState<OrderAddress?>,
    isLoadingAddress: MutableState<Boolean>
) {
    try {
        println("📍 [OrderConfirmScreen] 开始加载默认地址...")
        val response = apiService.getAddressList()

        if (response.isSuccess && response.data != null) {
            // 查找默认地址
            val defaultAddr = response.data.find { it.isDefault }
            // find returns the first match, so if several entries are flagged default, the
            // earliest in the list wins.
            if (defaultAddr != null) {
                selectedAddress.value = defaultAddr
                println("✅ [OrderConfirmScreen] 加载默认地址成功: ${defaultAddr.recver}")
            } else {
                // 如果没有默认地址，使用第一个
                if (response.data.isNotEmpty()) {
                    selectedAddress.value = response.data.first()
                    println("✅ [OrderConfirmScreen] 使用第一个地址: ${response.data.first().recver}")
                } else {
                    println("ℹ️ [OrderConfirmScreen] 暂无地址")
                }
            }
        } else {
            println("❌ [OrderConfirmScreen] 加载地址失败: ${response.message}")
        }
    } catch (e: Exception) {
        println("❌ [OrderConfirmScreen] 加载地址异常: ${e.message}")
        e.printStackTrace()
    } finally {
        // Runs after success, failure and exception alike, so the loading flag always ends false;
        // this function never sets it true.
        isLoadingAddress.value = false
    }
}
