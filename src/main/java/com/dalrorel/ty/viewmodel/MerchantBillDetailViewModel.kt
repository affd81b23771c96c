/*
 * Loads one month's merchant bill summary and its transaction details, and exposes both as Compose
 * state for the screen to read. The year and month are fixed at construction. loadDetail reads
 * selectedChannel when it is called, turns it into a payment-method filter through mapChannel, and
 * then replaces summary and details together. Any unsuccessful response or exception clears both.
 * Changing selectedChannel does not reload anything, so the caller must call loadDetail again
 * after changing it.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.BillSummary
import com.dalrorel.ty.data.api.BillTransactionDetail
import kotlinx.coroutines.launch

class MerchantBillDetailViewModel(
    private val year: Int,
    private val month: Int
) : ViewModel() {
    private val apiService = DalrorelApplication.apiService

    var summary by mutableStateOf<BillSummary?>(null)
        private set
    var details by mutableStateOf<List<BillTransactionDetail>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Writable from the UI. The initial label maps to null in mapChannel, so the first load has no
     * channel filter.
     */
    var selectedChannel by mutableStateOf("全部渠道")

    fun loadDetail() {
        // A call made while a load is running returns at once instead of starting a second
        // request.
        if (isLoading) return
        viewModelScope.launch {
            isLoading = true
            try {
                val response = apiService.getMerchantBillDetail(
                    year = year,
                    month = month,
                    paymentMethod = mapChannel(selectedChannel)
                )
                val payload = response.data
                // All three checks must pass: the call-level isSuccess, a non-null body, and the
                // body's own success flag. If any one fails, the previous data is cleared, not
                // kept.
                if (response.isSuccess && payload != null && payload.success) {
                    summary = payload.summary
                    // A null details list becomes empty, so readers never see null here.
                    details = payload.details.orEmpty()
                } else {
                    summary = null
                    details = emptyList()
                }
            } catch (e: Exception) {
                // An exception clears the data the same way an unsuccessful response does, so old
                // month data is never shown after a failed load.
                summary = null
                details = emptyList()
            } finally {
                isLoading = false
            }
        }
    }

    // Maps the displayed channel label to the API payment method; null means no channel filter.
    private fun mapChannel(channel: String): String? {
        return when {
            // Blank text and the default label both mean no filter. For example, "微信" becomes
            // "wechat", and an unlisted label is sent unchanged.
            channel.isBlank() || channel == "全部渠道" -> null
            channel == "微信" -> "wechat"
            channel == "支付宝" -> "alipay"
            channel == "特友币" -> "tycoin"
            else -> channel
        }
    }
}
