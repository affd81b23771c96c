/*
 * Holds the wallet points state for a screen and exposes it as read-only StateFlows: a points
 * summary, a paged list of detail records, and loading flags. loadIntegralData throttles itself to
 * one request per 30 seconds unless forced, and on success reloads the details from page 1. Detail
 * loading tracks the first-page and next-page loads with separate flags, merges pages and removes
 * duplicates. It also retries through a raw endpoint when the primary detail call throws.
 * claimReward calls the draw endpoint and, on success, forces a summary refresh.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.IntegralDetailItem
import com.dalrorel.ty.data.api.IntegralDrawResponse
import com.dalrorel.ty.data.api.IntegralIndexResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyWalletViewModel : ViewModel() {

    private val apiService = DalrorelApplication.apiService

    private val _integralData = MutableStateFlow<IntegralIndexResponse?>(null)
    val integralData: StateFlow<IntegralIndexResponse?> = _integralData.asStateFlow()

    private val _integralDetails = MutableStateFlow<List<IntegralDetailItem>>(emptyList())
    val integralDetails: StateFlow<List<IntegralDetailItem>> = _integralDetails.asStateFlow()

    private val _isLoadingIntegral = MutableStateFlow(false)
    val isLoadingIntegral: StateFlow<Boolean> = _isLoadingIntegral.asStateFlow()

    private val _isLoadingDetail = MutableStateFlow(false)
    val isLoadingDetail: StateFlow<Boolean> = _isLoadingDetail.asStateFlow()

    private val _isLoadingMoreDetail = MutableStateFlow(false)
    val isLoadingMoreDetail: StateFlow<Boolean> = _isLoadingMoreDetail.asStateFlow()

    /**
     * Starts true so the first load-more is allowed before any page has returned.
     */
    private val _hasMoreDetails = MutableStateFlow(true)
    val hasMoreDetails: StateFlow<Boolean> = _hasMoreDetails.asStateFlow()

    private val loadIntervalMs = 30_000L
    /**
     * Zero makes the first call pass the interval check, since the current time minus zero exceeds
     * 30_000.
     */
    private var lastLoadAt = 0L
    /**
     * Page number of the last finished request; load-more asks for this plus one.
     */
    private var detailPage = 1
    private val detailPageSize = 20

    fun loadIntegralData(forceRefresh: Boolean = false) {
        if (!UserSession.isLoggedIn()) return

        val now = System.currentTimeMillis()
        // Example: last load at 10_000 and now at 35_000 gives 25_000, below 30_000, so nothing
        // loads unless forceRefresh is set.
        val shouldLoad = forceRefresh || (now - lastLoadAt) >= loadIntervalMs
        // The in-flight check drops even a forced refresh while a summary request is running, so
        // requests never overlap.
        if (!shouldLoad || _isLoadingIntegral.value) return

        viewModelScope.launch {
            _isLoadingIntegral.value = true
            // Stamped when the request starts, so a failed load also counts against the 30-second
            // interval.
            lastLoadAt = now

            try {
                val response = apiService.getIntegralIndex()
                if (response.isSuccess && response.data != null) {
                    _integralData.value = response.data
                    // Every successful summary load restarts the detail list from page 1.
                    loadIntegralDetails(reset = true)
                } else {
                    println("❌ [MyWallet] 积分数据加载失败: ${response.message}")
                }
            } catch (e: Exception) {
                println("❌ [MyWallet] 积分数据加载异常: ${e.message}")
                e.printStackTrace()
            } finally {
                _isLoadingIntegral.value = false
            }
        }
    }

    fun loadIntegralDetails(reset: Boolean = true) {
        if (!UserSession.isLoggedIn()) return
        // Reset and load-more check different flags, so a reset can start while a load-more is
        // still running.
        if (reset) {
            if (_isLoadingDetail.value) return
        } else {
            if (_isLoadingMoreDetail.value || !_hasMoreDetails.value) return
        }

        viewModelScope.launch {
            if (reset) {
                _isLoadingDetail.value = true
            } else {
                _isLoadingMoreDetail.value = true
            }

            try {
                // Example: after page 3 has loaded, load-more requests page 4; a reset always
                // requests page 1.
                val page = if (reset) 1 else detailPage + 1
                val list = try {
                    val response = apiService.getIntegralDetail(page = page, rows = detailPageSize)
                    if (response.isSuccess && response.data != null) {
                        response.data
                    } else {
                        println("❌ [MyWallet] 资产明细加载失败: ${response.message}")
                        emptyList()
                    }
                } catch (e: Exception) {
                    // If the wrapped response throws, the same page is requested again from the
                    // raw endpoint, whose result is used as the list directly.
                    println("⚠️ [MyWallet] 资产明细解析失败，尝试兼容数组格式: ${e.message}")
                    try {
                        val rawItems = apiService.getIntegralDetailRaw(page = page, rows = detailPageSize)
                        rawItems
                    } catch (e2: Exception) {
                        println("❌ [MyWallet] 资产明细兼容加载失败: ${e2.message}")
                        emptyList()
                    }
                }

                // A reset replaces the list, while load-more appends to it; both results are then
                // deduplicated.
                val merged = if (reset) list else (_integralDetails.value + list)
                _integralDetails.value = deduplicateDetails(merged)
                detailPage = page
                // A full page keeps paging open: 20 items means more may follow, 13 ends it. A
                // failed request yields an empty list, which also ends paging.
                _hasMoreDetails.value = list.size >= detailPageSize
            } catch (e: Exception) {
                println("❌ [MyWallet] 资产明细加载异常: ${e.message}")
                e.printStackTrace()
            } finally {
                if (reset) {
                    _isLoadingDetail.value = false
                } else {
                    _isLoadingMoreDetail.value = false
                }
            }
        }
    }

    fun loadMoreIntegralDetails() {
        loadIntegralDetails(reset = false)
    }

    /**
     * Runs in the caller's coroutine and returns null on a failed response or exception instead of
     * throwing.
     */
    suspend fun claimReward(rid: String): IntegralDrawResponse? {
        return try {
            val response = apiService.drawIntegral(18, rid)
            if (response.isSuccess && response.data != null) {
                // The refresh is launched separately and not awaited, so this result returns
                // before the summary updates.
                loadIntegralData(forceRefresh = true)
                response.data
            } else {
                println("❌ [MyWallet] 领取积分失败: ${response.message}")
                null
            }
        } catch (e: Exception) {
            println("❌ [MyWallet] 领取积分异常: ${e.message}")
            null
        }
    }

    /**
     * Keeps the first occurrence of each item in its original order, matching by bid when present
     * and by the composite key otherwise; separate sets keep ids and keys from colliding.
     */
    private fun deduplicateDetails(items: List<IntegralDetailItem>): List<IntegralDetailItem> {
        val seenIds = LinkedHashSet<Long>()
        val seenKeys = LinkedHashSet<String>()
        val result = ArrayList<IntegralDetailItem>(items.size)

        items.forEach { item ->
            val id = item.bid
            if (id != null) {
                if (seenIds.add(id)) {
                    result.add(item)
                }
            } else {
                // Fallback key when backend doesn't provide stable unique id.
                val key = "${item.atime}|${item.amount}|${item.remark}|${item.bsrc}"
                if (seenKeys.add(key)) {
                    result.add(item)
                }
            }
        }

        return result
    }
}
