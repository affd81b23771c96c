/*
 * Wraps ShopViewModel.loadMore in a suspend block that can be launched in a coroutine scope.
 */
package com.dalrorel.ty.ui.shop

import com.dalrorel.ty.viewmodel.ShopViewModel
import kotlinx.coroutines.CoroutineScope

internal fun loadMoreProducts(viewModel: ShopViewModel): suspend CoroutineScope.() -> Unit = {
    viewModel.loadMore()
}
