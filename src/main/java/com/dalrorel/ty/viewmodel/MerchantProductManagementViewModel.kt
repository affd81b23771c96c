/*
 * Loads the merchant's own products from the shared API one page at a time and exposes the list,
 * loading flags and more-pages flag as read-only StateFlows. loadProducts starts over at page 1
 * and replaces the list. loadMore fetches the page after the last one loaded and appends it. Both
 * requests use the current selectedStatus filter, so call loadProducts after changing it.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MerchantProduct
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商户商品管理ViewModel
 * 用于获取和管理商户自己的商品列表
 */
class MerchantProductManagementViewModel : ViewModel() {

    private val apiService: ApiService = DalrorelApplication.apiService

    private val _products = MutableStateFlow<List<MerchantProduct>>(emptyList())
    val products: StateFlow<List<MerchantProduct>> = _products.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * A blank value is sent as null, meaning no status filter. Changing it does not reload
     * anything by itself.
     */
    val selectedStatus = MutableStateFlow("")

    /**
     * The last page loaded successfully. loadMore asks for page + 1.
     */
    private var page = 1
    private val pageSize = 20

    fun loadProducts(refresh: Boolean = false) {
        // A refresh skips this guard, so two loads can overlap. Whichever finishes last sets the
        // list.
        if (_isLoading.value && !refresh) return
        _isLoading.value = true
        viewModelScope.launch {
            try {
                page = 1
                val response = apiService.getMerchantProducts(
                    page = page,
                    pageSize = pageSize,
                    status = selectedStatus.value.ifBlank { null },
                    sort = "newest"
                )
                val data = response.data
                if (response.isSuccess && data != null && data.success) {
                    _products.value = data.products ?: emptyList()
                    // With totalPages 3 on page 1, hasMore becomes true. If totalPages is missing,
                    // it counts as 1, so hasMore becomes false.
                    _hasMore.value = page < (data.totalPages ?: 1)
                } else {
                    _products.value = emptyList()
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [MerchantProduct] 加载失败: ${e.message}")
                _products.value = emptyList()
                _hasMore.value = false
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // Stops duplicate page requests and stops paging once the last page is reached.
        if (_isLoadingMore.value || !_hasMore.value) return
        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                val response = apiService.getMerchantProducts(
                    page = nextPage,
                    pageSize = pageSize,
                    status = selectedStatus.value.ifBlank { null },
                    sort = "newest"
                )
                val data = response.data
                if (response.isSuccess && data != null && data.success) {
                    // The page number moves forward only on success, so a page that failed is
                    // asked for again on the next call.
                    page = nextPage
                    _products.value = _products.value + (data.products ?: emptyList())
                    // If totalPages is missing, it counts as the current page, so hasMore becomes
                    // false.
                    _hasMore.value = page < (data.totalPages ?: page)
                } else {
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                // The page number and hasMore stay the same, so the next loadMore tries the same
                // page again.
                println("❌ [MerchantProduct] 加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
