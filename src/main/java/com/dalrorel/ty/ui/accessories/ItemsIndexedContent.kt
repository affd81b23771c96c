/*
 * Renders one accessories list row per index. It looks up the product, draws it with remembered
 * tap and cart handlers, then runs a pagination check against shared loading state. Remember keys
 * decide when handlers are rebuilt, and LaunchedEffect keys decide when the check reruns.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.viewmodel.AccessoriesViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for each product in the accessories list: the product row itself
 * plus the check that loads the next page once the last row is reached.
 */
internal class ItemsIndexedContent(
    private val items: List<ProductItem>,
    private val onOpenWheelCustomization: () -> Unit,
    private val scope: CoroutineScope,
    private val products: State<List<ProductItem>>,
    private val hasMore: State<Boolean>,
    private val isLoadingMore: State<Boolean>,
    private val isLoading: State<Boolean>,
    private val viewModel: AccessoriesViewModel,
    private val selectedProductId: MutableState<String>,
    private val cartScaleAnimation: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val product = items[index]
        // Rebuilt only when the product or the callback changes, so a row keeps one handler across
        // recompositions.
        val onTap = remember(product, onOpenWheelCustomization) {
            ProductTapAction(product, onOpenWheelCustomization, selectedProductId)
        }
        val onCartTap = remember(scope) { CartAnimationAction(scope, cartScaleAnimation) }
        AccessoryProductRow(
            product = product,
            onTap = onTap,
            onCartTap = onCartTap
        )
        // The trigger holds the State objects rather than their values, so it reads current values
        // when it runs.
        val loadMoreTrigger = remember(
            index,
            viewModel,
            products,
            hasMore,
            isLoadingMore,
            isLoading
        ) {
            LoadMoreTrigger(
                index = index,
                viewModel = viewModel,
                products = products,
                hasMore = hasMore,
                isLoadingMore = isLoadingMore,
                isLoading = isLoading
            )
        }
        // Current values are keys, so the check reruns when, say, products grow from 20 to 40 or
        // isLoadingMore turns false. Index 19 then no longer matches lastIndex 39.
        LaunchedEffect(index, products.value.size, hasMore.value, isLoadingMore.value, isLoading.value) {
            loadMoreTrigger.loadMoreIfNeeded()
        }
    }
}
