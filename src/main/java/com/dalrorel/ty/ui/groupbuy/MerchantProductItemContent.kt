/*
 * Draws one product card per lazy-list index and wires its click to open that product's editor by
 * id. When a row falls within the last three of products, more can load, and no load is running,
 * it launches LoadMoreEffect keyed by product.id. That effect runs when the row enters composition
 * and again if the id changes.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.MerchantProduct
import com.dalrorel.ty.viewmodel.MerchantProductManagementViewModel

class MerchantProductItemContent(
    private val items: List<MerchantProduct>,
    private val onOpenEdit: (String) -> Unit,
    private val viewModel: MerchantProductManagementViewModel,
    private val hasMore: State<Boolean>,
    private val products: State<List<MerchantProduct>>,
    private val isLoadingMore: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Remembered per callback and product, so the click object stays the same across
        // recompositions of this row.
        val openEdit = remember(onOpenEdit, product) { OpenProductEditAction(onOpenEdit, product) }
        MerchantProductCard(product = product, onClick = openEdit)
        // 接近列表末尾时加载更多
        if (hasMore.value && index >= products.value.size - 3 && !isLoadingMore.value) {
            val loadMore = remember(viewModel) { LoadMoreEffect(viewModel) }
            // loadMore is the effect block and product.id is the key. For example, with 20
            // products, indexes 17, 18 and 19 qualify.
            LaunchedEffect(product.id, loadMore)
        }
    }
}
