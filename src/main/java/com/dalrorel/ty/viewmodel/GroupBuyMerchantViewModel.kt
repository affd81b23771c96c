/*
 * Holds what a merchant screen observes: the merchant record, its products, its product reviews, a
 * loading flag and an error message, each exposed read-only as a StateFlow. Each load method
 * launches its own coroutine in viewModelScope, so the three loads can run side by side in any
 * order. Only the merchant-detail load drives the loading flag and error message. Product loading
 * adds a second step that fetches per-product details to fill in car model data.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyMerchant
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.GroupBuyProductReview
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GroupBuyMerchantViewModel : ViewModel() {

    private val apiService: ApiService = DalrorelApplication.apiService

    private val _merchant = MutableStateFlow<GroupBuyMerchant?>(null)
    val merchant: StateFlow<GroupBuyMerchant?> = _merchant

    private val _products = MutableStateFlow<List<GroupBuyProduct>>(emptyList())
    val products: StateFlow<List<GroupBuyProduct>> = _products

    private val _reviews = MutableStateFlow<List<GroupBuyProductReview>>(emptyList())
    val reviews: StateFlow<List<GroupBuyProductReview>> = _reviews

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Clears any earlier error first so a stale message is not shown. The finally block resets the
     * loading flag after success, a failed response and an exception alike. A failed response
     * keeps the previously loaded merchant.
     */
    fun loadMerchantDetail(merchantId: Int, latitude: Double? = null, longitude: Double? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = apiService.getGroupBuyMerchantDetail(merchantId, latitude, longitude)
                if (response.isSuccess && response.data != null) {
                    _merchant.value = response.data
                } else {
                    _errorMessage.value = response.message ?: "加载失败"
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "加载失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMerchantProducts(merchantId: Int, category: String? = null) {
        viewModelScope.launch {
            try {
                // Only the first page of up to 20 products is requested.
                val response = apiService.getGroupBuyMerchantProducts(
                    merchantId = merchantId,
                    category = category,
                    page = 1,
                    pageSize = 20
                )
                if (response.isSuccess && response.data != null) {
                    // Publishes the raw list first so it can be shown while enrichment runs, then
                    // replaces it with the enriched copy. A failed response leaves the old list in
                    // place; only an exception clears it.
                    _products.value = response.data
                    // 补拉商品详情以补全车型信息
                    _products.value = enrichProductsCarModels(response.data)
                }
            } catch (e: Exception) {
                _products.value = emptyList()
            }
        }
    }

    fun loadMerchantReviews(merchantId: Int) {
        viewModelScope.launch {
            try {
                val response = apiService.getGroupBuyMerchantProductReviewList(
                    merchantId = merchantId,
                    page = 1,
                    pageSize = 20
                )
                // As with products, a failed response keeps the old reviews and only an exception
                // empties them.
                if (response.isSuccess && response.data != null) {
                    _reviews.value = response.data
                }
            } catch (e: Exception) {
                _reviews.value = emptyList()
            }
        }
    }

    private suspend fun enrichProductsCarModels(products: List<GroupBuyProduct>): List<GroupBuyProduct> = coroutineScope {
        // 若每个商品都已有车型信息/数量，直接返回
        val needEnrich = products.any { it.carModelCount == null && it.carModels.isNullOrEmpty() }
        // Skips every detail request when no product lacks both a count and a model list.
        if (!needEnrich) return@coroutineScope products

        // One detail request per product runs concurrently. awaitAll returns results in input
        // order, and a failure for one product keeps that product unchanged.
        products.map { product ->
            async {
                if (product.carModelCount != null || !product.carModels.isNullOrEmpty()) return@async product
                try {
                    val detail = apiService.getGroupBuyProductDetail(product.gpid)
                    val detailData = detail.data
                    if (detail.isSuccess && detailData != null) {
                        // Falls back to the list size: a detail with a null count and three models
                        // gives 3.
                        val carModelCount = detailData.carModelCount ?: detailData.carModels?.size
                        product.copy(
                            carModels = detailData.carModels,
                            carModelCount = carModelCount
                        )
                    } else {
                        product
                    }
                } catch (e: Exception) {
                    product
                }
            }
        }.awaitAll()
    }
}
