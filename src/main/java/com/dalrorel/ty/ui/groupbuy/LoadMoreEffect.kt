/*
 * Suspend function object whose only work is calling viewModel.loadMore(); the scope argument goes
 * unused, so it can serve as a LaunchedEffect block.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.viewmodel.MerchantProductManagementViewModel
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreEffect(
    private val viewModel: MerchantProductManagementViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadMore()
    }
}
