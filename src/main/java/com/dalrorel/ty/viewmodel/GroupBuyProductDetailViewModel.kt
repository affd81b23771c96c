/*
 * Holds the detail-screen state for one group-buy product and its reviews, which it fetches from
 * the shared API service in coroutines on viewModelScope. loadProductDetail and loadReviews launch
 * independently, and each compares its id with currentProductId so that a new id clears the old
 * product's data. Each request has its own loading flag, which the finally block resets even when
 * the call throws. Product failures are reported through errorMessage, while review failures only
 * leave an empty list.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.GroupBuyProductReview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyProductDetailViewModel : ViewModel() {
    // 使用全局共享的apiService实例
    private val apiService: ApiService = DalrorelApplication.apiService
    
    /**
     * Stays null until a load for the current id succeeds, and is reset to null whenever the id
     * changes.
     */
    private val _product = MutableStateFlow<GroupBuyProduct?>(null)
    val product: StateFlow<GroupBuyProduct?> = _product.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    private val _reviews = MutableStateFlow<List<GroupBuyProductReview>>(emptyList())
    val reviews: StateFlow<List<GroupBuyProductReview>> = _reviews.asStateFlow()
    
    private val _isLoadingReviews = MutableStateFlow(false)
    val isLoadingReviews: StateFlow<Boolean> = _isLoadingReviews.asStateFlow()
    
    // 当前的productId
    private var currentProductId: Int? = null
    
    fun loadProductDetail(productId: Int) {
        viewModelScope.launch {
            // 检查productId是否变化
            val productIdChanged = currentProductId != productId
            // For a new id, the product, reviews and error are cleared before fetching, so going
            // from product 5 to 7 never shows product 5 while 7 loads. A repeat call for the same
            // id keeps the current product visible during the refresh.
            if (productIdChanged) {
                // productId变化，重置所有状态
                _product.value = null
                _reviews.value = emptyList()
                _errorMessage.value = null
                currentProductId = productId
            }
            
            _isLoading.value = true
            _errorMessage.value = null
            try {
                println("🛒 [GroupBuyDetailViewModel] 加载团购详情: $productId")
                val response = apiService.getGroupBuyProductDetail(productId)
                // Success needs both the isSuccess flag and non-null data. A success flag with
                // null data goes to the error branch, which uses the default message when the
                // server sends none.
                if (response.isSuccess && response.data != null) {
                    _product.value = response.data
                    println("✅ [GroupBuyDetailViewModel] 团购详情加载成功: ${response.data.gname}")
                } else {
                    val errorMsg = response.message ?: "加载失败"
                    _errorMessage.value = errorMsg
                    println("❌ [GroupBuyDetailViewModel] 加载失败: ${response.message}")
                }
            } catch (e: Exception) {
                val errorMsg = e.message ?: "网络错误"
                _errorMessage.value = errorMsg
                println("❌ [GroupBuyDetailViewModel] 异常: ${e.message}")
                e.printStackTrace()
            } finally {
                // Runs on success, failure and exception alike, so the loading flag cannot stay
                // stuck at true.
                _isLoading.value = false
            }
        }
    }
    
    fun loadReviews(productId: Int) {
        viewModelScope.launch {
            // 检查productId是否变化
            val productIdChanged = currentProductId != productId
            if (productIdChanged) {
                // productId变化，重置评价状态
                _reviews.value = emptyList()
                currentProductId = productId
            } else {
                // productId相同时也清空评价后重新加载
                _reviews.value = emptyList()
            }
            
            _isLoadingReviews.value = true
            try {
                println("🛒 [GroupBuyDetailViewModel] 加载评价: $productId")
                val response = apiService.getGroupBuyProductReviewList(productId)
                // Every failure path leaves an empty list and sets no error, so a failed load
                // looks the same as a product with zero reviews.
                if (response.isSuccess && response.data != null) {
                    _reviews.value = response.data
                    println("✅ [GroupBuyDetailViewModel] 评价加载成功: ${response.data.size}条")
                } else {
                    _reviews.value = emptyList()
                    println("❌ [GroupBuyDetailViewModel] 评价加载失败: ${response.message}")
                }
            } catch (e: Exception) {
                _reviews.value = emptyList()
                println("❌ [GroupBuyDetailViewModel] 评价异常: ${e.message}")
                e.printStackTrace()
            } finally {
                _isLoadingReviews.value = false
            }
        }
    }
}
