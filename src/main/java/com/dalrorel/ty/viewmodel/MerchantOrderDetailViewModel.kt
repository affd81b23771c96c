/*
 * Fetches one merchant order's detail for the orderId given at construction and holds it in
 * Compose state. loadDetail skips the call if a load is already running, and it sets orderDetail
 * to the response's nested data on success or to null on any failure.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.MerchantOrderDetail
import kotlinx.coroutines.launch

class MerchantOrderDetailViewModel(
    private val orderId: String
) : ViewModel() {
    private val apiService = DalrorelApplication.apiService

    var orderDetail by mutableStateOf<MerchantOrderDetail?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    fun loadDetail() {
        if (isLoading) return

        viewModelScope.launch {
            isLoading = true
            try {
                val response = apiService.getMerchantOrderDetail(orderId = orderId)
                val payload = response.data
                if (response.isSuccess && payload != null && payload.success) {
                    // The order detail sits one level deeper, in payload.data, and may itself be
                    // null.
                    orderDetail = payload.data
                } else {
                    orderDetail = null
                }
            } catch (e: Exception) {
                // Clearing the field on an exception means a failed reload does not keep showing
                // the earlier order.
                orderDetail = null
            } finally {
                isLoading = false
            }
        }
    }
}
