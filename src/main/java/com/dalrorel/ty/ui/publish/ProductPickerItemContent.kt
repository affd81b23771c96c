/*
 * Renders one row of a paged product picker. It checks whether the product is already linked and
 * builds a toggle that reports the new selection through onProductsSelected. When the row is the
 * last loaded product, more pages exist and no load is running, it starts another page load. That
 * load shares the products, page, hasMore and isLoading states with the caller.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.viewmodel.PublishViewModel

import kotlinx.coroutines.CoroutineScope

internal class ProductPickerItemContent(
    private val items: List<ProductItem>,
    private val selectedProducts: List<LinkedProduct>,
    private val onProductsSelected: (List<LinkedProduct>) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val viewModel: PublishViewModel,
    private val products: MutableState<List<ProductItem>>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val pageSize: Int
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope, index: Int
    ) {
        val product = items[index]
        // A pid that does not parse as an integer becomes 0, so all such products match a linked
        // product with id 0.
        val productId = product.pid.toIntOrNull() ?: 0
        val isSelected = selectedProducts.any { it.id == productId }

        // Remembered on the selection state and product, so the row keeps the same callback object
        // until one of these inputs changes.
        val onToggle = remember(isSelected, selectedProducts, productId, product, onProductsSelected) {
            ProductPickerToggle(
                isSelected,
                selectedProducts,
                productId,
                product,
                onProductsSelected
            )
        }
        PublishProductPickerRow(
            product,
            isSelected,
            onToggle
        )

        // 加载更多时触发
        if (index == products.value.lastIndex && hasMore.value && !isLoading.value) {
            // The keys restart the effect when the index or either flag changes; once isLoading
            // turns true, the surrounding condition fails and no new load is started.
            LaunchedEffect(
                index,
                hasMore.value,
                isLoading.value
            ) {
                loadFirstProductPage(
                    coroutineScope,
                    isLoading,
                    page,
                    viewModel,
                    pageSize,
                    products,
                    hasMore
                )
            }
        }
    }
}
