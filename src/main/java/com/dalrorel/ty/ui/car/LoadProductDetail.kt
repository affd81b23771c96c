/*
 * Fetches product detail for a fixed product id, raising a loading flag before the call and
 * clearing it afterwards.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.Product

internal suspend fun loadProductDetail(
    apiService: ApiService,
    isLoadingProduct: MutableState<Boolean>,
    productInfo: MutableState<Product?>
) {
    isLoadingProduct.value = true
    val response = apiService.getProductDetail(482)
    // Only a successful response with non-null data replaces productInfo; otherwise the previous
    // value stays.
    if (response.isSuccess && response.data != null) {
        productInfo.value = response.data
    }
    isLoadingProduct.value = false
}
