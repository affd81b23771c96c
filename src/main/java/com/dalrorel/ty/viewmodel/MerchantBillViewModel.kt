/*
 * Loads the merchant's bill list. The four filter flows are public, and only loadBills reads them.
 * loadBills takes their current values, turns the time-range and channel labels into null when
 * they mean no filter, and replaces bills with the result. Any failure leaves bills empty.
 * isLoading is true while a request is running. Changing a filter does not reload, so the UI must
 * call loadBills afterwards.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.MerchantBill
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MerchantBillViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    
    private val _bills = MutableStateFlow<List<MerchantBill>>(emptyList())
    val bills: StateFlow<List<MerchantBill>> = _bills.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 筛选条件
    val selectedBillType = MutableStateFlow("order")
    /**
     * The bill type and summary type are passed to the API verbatim, with no mapping.
     */
    val selectedSummaryType = MutableStateFlow("daily")
    /**
     * The default label here becomes null before the request.
     */
    val selectedTimeRange = MutableStateFlow("全部时间")
    val selectedChannel = MutableStateFlow("全部渠道")
    
    fun loadBills() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // For example, "全部时间" or blank text gives null, meaning no time filter, and any
                // other value such as a custom range string is sent as is.
                val timeRange = selectedTimeRange.value.takeIf { it.isNotBlank() && it != "全部时间" }
                val response = apiService.getMerchantBills(
                    billType = selectedBillType.value,
                    summaryType = selectedSummaryType.value,
                    timeRange = timeRange,
                    paymentMethod = mapChannel(selectedChannel.value)
                )
                
                val payload = response.data
                if (response.isSuccess && payload != null && payload.success) {
                    // A null bill list from the server becomes an empty list.
                    _bills.value = payload.bills.orEmpty()
                } else {
                    _bills.value = emptyList()
                }
            } catch (e: Exception) {
                // The failure is only printed to standard output. The UI sees just an empty list.
                println("❌ [MerchantBill] 加载失败: ${e.message}")
                _bills.value = emptyList()
            } finally {
                // Runs on success, failure and exception alike, so isLoading never stays stuck at
                // true.
                _isLoading.value = false
            }
        }
    }

    // Maps the displayed channel label to the API payment method; null means no channel filter.
    private fun mapChannel(channel: String): String? {
        return when {
            channel.isBlank() || channel == "全部渠道" -> null
            channel == "微信" -> "wechat"
            channel == "支付宝" -> "alipay"
            channel == "特友币" -> "tycoin"
            else -> channel
        }
    }
}
