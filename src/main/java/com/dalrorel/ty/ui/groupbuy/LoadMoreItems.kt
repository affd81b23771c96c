/*
 * Only forwards to the view model's loadMore, suspending until it returns.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.viewmodel.GroupBuyHomeViewModel

/**
 * 加载更多商品
 */
suspend fun loadMoreItems(viewModel: GroupBuyHomeViewModel) {
    viewModel.loadMore()
}
