/*
 * Keeps a paged list of the current user's visitors in StateFlows for a screen to collect, fetched
 * from the app-wide API service in pages of 20. loadVisitors resets to page 1 and replaces the
 * list, while loadMore requests the page after the last one loaded and appends it. The two calls
 * use separate loading flags but share the page counter and hasMore, which a short page turns
 * false.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.VisitorInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 用户访客列表 ViewModel
 */
class UserVisitorsViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    
    private val _visitors = MutableStateFlow<List<VisitorInfo>>(emptyList())
    val visitors: StateFlow<List<VisitorInfo>> = _visitors.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    /**
     * Last page merged into the list; it only advances after a successful load, so a failed
     * loadMore retries the same page.
     */
    private var page = 1
    private val pageSize = 20
    
    /**
     * 加载访客数据
     * @param refresh 是否刷新
     */
    fun loadVisitors(refresh: Boolean = false) {
        // A refresh may start even while a load is running, so two first-page requests can
        // overlap.
        if (_isLoading.value && !refresh) return
        
        _isLoading.value = true
        
        viewModelScope.launch {
            try {
                page = 1
                val response = apiService.getMyVisitors(page, pageSize)
                
                if (response.isSuccess && response.data != null) {
                    val visitorsData = response.data.visitors
                    _visitors.value = visitorsData
                    // A full page suggests more may exist; for example, 20 items gives true and 13
                    // gives false.
                    _hasMore.value = visitorsData.size >= pageSize
                } else {
                    _visitors.value = emptyList()
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [UserVisitorsViewModel] 加载访客失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 加载更多访客数据
     */
    fun loadMore() {
        if (_isLoadingMore.value || !_hasMore.value) return
        
        _isLoadingMore.value = true
        
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                val response = apiService.getMyVisitors(nextPage, pageSize)
                
                if (response.isSuccess && response.data != null) {
                    page = nextPage
                    val newVisitors = response.data.visitors
                    _visitors.value = _visitors.value + newVisitors
                    _hasMore.value = newVisitors.size >= pageSize
                } else {
                    // A failed response stops paging until loadVisitors sets hasMore again.
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [UserVisitorsViewModel] 加载更多访客失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
