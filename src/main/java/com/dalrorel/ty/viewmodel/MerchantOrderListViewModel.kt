/*
 * Loads the merchant's orders from the API a page at a time and exposes the list, loading flags
 * and totals as StateFlows for the UI. loadOrders resets to page 1 and replaces the list, while
 * loadMore fetches the next page and appends it. Both read the current search, status, time range
 * and sort flows when their request is made, so callers set those and then call loadOrders. A
 * generation counter, bumped by each first-page load, lets loadMore discard a page fetched under
 * an older filter set.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MerchantOrder
import com.dalrorel.ty.data.api.MerchantOrdersResponse
import com.dalrorel.ty.data.model.ApiResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * MerchantOrderListViewModel
 * 商家端订单列表（分页加载）
 */
class MerchantOrderListViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    
    private val _orders = MutableStateFlow<List<MerchantOrder>>(emptyList())
    val orders: StateFlow<List<MerchantOrder>> = _orders.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    // 搜索关键词（空字符串表示无搜索）
    val searchText = MutableStateFlow("")
    
    // 选中的状态（空字符串表示全部）
    val selectedStatus = MutableStateFlow("")
    
    // 时间范围（空字符串表示全部）
    val selectedTimeRange = MutableStateFlow("")
    
    // 排序（默认 newest）
    val selectedSort = MutableStateFlow("newest")
    
    private val _totalPages = MutableStateFlow(1)
    val totalPages: StateFlow<Int> = _totalPages.asStateFlow()
    
    private val _totalOrders = MutableStateFlow(0)
    val totalOrders: StateFlow<Int> = _totalOrders.asStateFlow()
    
    private var page = 1
    private val pageSize = 20
    private var loadGeneration = 0

    /**
     * 加载订单列表（第一页）
     */
    fun loadOrders(refresh: Boolean = false) {
        // A refresh may start another first-page load while one is in flight; other calls are
        // ignored during loading.
        if (_isLoading.value && !refresh) return
        
        // Bumping the generation makes any loadMore already in flight drop its result instead of
        // appending it to the new list.
        loadGeneration++
        _isLoading.value = true
        
        viewModelScope.launch {
            try {
                page = 1
                
                // Blank filters are sent as null so the request leaves them out; sort is always
                // sent.
                val response = apiService.getMerchantOrders(
                    page = page,
                    pageSize = pageSize,
                    keyword = searchText.value.takeIf { it.isNotBlank() },
                    status = selectedStatus.value.takeIf { it.isNotBlank() },
                    timeRange = selectedTimeRange.value.takeIf { it.isNotBlank() },
                    sort = selectedSort.value
                )
                
                if (response.isSuccess && response.data?.success == true) {
                    val orders = response.data.orders ?: emptyList()
                    _orders.value = orders
                    _totalOrders.value = response.data.total ?: orders.size
                    _totalPages.value = response.data.totalPages ?: 1
                    // For example, totalPages 3 after page 1 gives hasMore true; a missing
                    // totalPages defaults to 1, giving false.
                    _hasMore.value = page < _totalPages.value
                } else {
                    // A failed response clears the list and stops paging, but a thrown exception
                    // leaves the previous list in place.
                    _orders.value = emptyList()
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [MerchantOrderList] 加载失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 加载更多（下一页）
     */
    fun loadMore() {
        // Only one loadMore runs at a time, and none after the last page or a failed response.
        if (_isLoadingMore.value || !_hasMore.value) return
        
        _isLoadingMore.value = true
        val gen = loadGeneration
        
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                
                val response = apiService.getMerchantOrders(
                    page = nextPage,
                    pageSize = pageSize,
                    keyword = searchText.value.takeIf { it.isNotBlank() },
                    status = selectedStatus.value.takeIf { it.isNotBlank() },
                    timeRange = selectedTimeRange.value.takeIf { it.isNotBlank() },
                    sort = selectedSort.value
                )
                
                // The result is dropped if a first-page load started meanwhile; finally still
                // clears isLoadingMore.
                if (gen != loadGeneration) return@launch
                if (response.isSuccess && response.data?.success == true) {
                    val newOrders = response.data.orders ?: emptyList()
                    // Page only advances on success, so after an exception the next loadMore
                    // requests the same page again.
                    page = nextPage
                    _orders.value = _orders.value + newOrders
                    _totalOrders.value = response.data.total ?: _orders.value.size
                    // A missing totalPages keeps the previous count instead of falling back to 1.
                    _totalPages.value = response.data.totalPages ?: _totalPages.value
                    _hasMore.value = page < _totalPages.value
                } else {
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [MerchantOrderList] 加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
