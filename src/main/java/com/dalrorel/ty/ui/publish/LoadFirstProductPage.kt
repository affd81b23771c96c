/*
 * Starts the first product page load by passing every state holder unchanged to loadProducts with
 * reset set to false, so the caller's scope, page counter, product list and more-data flag are the
 * ones updated.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.viewmodel.PublishViewModel
import kotlinx.coroutines.CoroutineScope

internal fun loadFirstProductPage(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    viewModel: PublishViewModel,
    pageSize: Int,
    products: MutableState<List<ProductItem>>,
    hasMoreData: MutableState<Boolean>
) {
    loadProducts(
        coroutineScope = coroutineScope,
        isLoading = isLoading,
        page = page,
        viewModel = viewModel,
        pageSize = pageSize,
        products = products,
        hasMoreData = hasMoreData,
        reset = false
    )
}
