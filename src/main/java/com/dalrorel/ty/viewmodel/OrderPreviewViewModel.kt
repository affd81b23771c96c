/*
 * Pages status-0 orders from the API into a StateFlow the UI observes, ten per page. loadOrders
 * resets to page 1 and replaces the list, while loadMore requests page + 1, appends, and advances
 * page only on success. Each path has its own loading flag. hasMore turns false when a page holds
 * fewer than pageSize items or the response fails, and stays false until a later loadOrders gets a
 * full page.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.OrderListItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 订单ViewModel - 处理订单列表的状态管理和数据加载
 */
class OrderPreviewViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    
    private val _orders = MutableStateFlow<List<OrderListItem>>(emptyList())
    val orders: StateFlow<List<OrderListItem>> = _orders.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    private var page = 1
    private val pageSize = 10
    
    /**
     * 加载订单列表
     */
    fun loadOrders(refresh: Boolean = false) {
        // A refresh call skips this guard and may start a second request while one is running; a
        // non-refresh call during loading is ignored.
        if (_isLoading.value && !refresh) return
        
        _isLoading.value = true
        viewModelScope.launch {
            try {
                // Resetting here means a later loadMore asks for page 2 again.
                page = 1
                val response = apiService.getOrderList(status = 0, page = page, pageSize = pageSize)
                
                if (response.isSuccess && response.data != null) {
                    _orders.value = response.data
                    // 判断是否还有更多数据（如果返回的数量少于pageSize，说明没有更多了）
                    _hasMore.value = response.data.size >= pageSize
                } else {
                    _orders.value = emptyList()
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                // Exceptions leave orders and hasMore as they were; only the loading flag is
                // cleared.
                println("❌ [OrderPreviewViewModel] 加载订单失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 加载更多订单
     */
    fun loadMore() {
        if (_isLoadingMore.value || !_hasMore.value) return
        
        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                // After a first load page is 1, so this requests page 2; a failure keeps page at
                // 1, so a retry asks for page 2 again.
                val nextPage = page + 1
                val response = apiService.getOrderList(status = 0, page = nextPage, pageSize = pageSize)
                
                if (response.isSuccess && response.data != null) {
                    // 仅在加载成功时推进页码
                    page = nextPage
                    // Example: 10 items plus a page of 4 gives 14, and hasMore becomes false since
                    // 4 < 10.
                    _orders.value = _orders.value + response.data
                    // 判断是否还有更多数据（如果返回的数量少于pageSize，说明没有更多了）
                    _hasMore.value = response.data.size >= pageSize
                } else {
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [OrderPreviewViewModel] 加载更多订单失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
