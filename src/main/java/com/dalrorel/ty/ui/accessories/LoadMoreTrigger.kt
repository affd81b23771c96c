package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.State
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.viewmodel.AccessoriesViewModel

/** Pagination trigger: requests the next page when the last item is composed and more pages are available. */
internal class LoadMoreTrigger(
    private val index: Int,
    private val viewModel: AccessoriesViewModel,
    private val products: State<List<ProductItem>>,
    private val hasMore: State<Boolean>,
    private val isLoadingMore: State<Boolean>,
    private val isLoading: State<Boolean>
) {
    fun loadMoreIfNeeded() {
        // Only the last row can request more, and never while a first load or another page load is
        // running, which prevents duplicate requests. An empty list has lastIndex -1, so no row
        // matches.
        if (index == products.value.lastIndex &&
            hasMore.value &&
            !isLoadingMore.value &&
            !isLoading.value
        ) {
            viewModel.loadMore()
        }
    }
}
