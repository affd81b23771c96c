/*
 * Private suspend wrapper that asks the feed view model to load more.
 */
package com.dalrorel.ty.ui.home

import com.dalrorel.ty.viewmodel.FeedViewModel

private suspend fun loadMoreFeed(viewModel: FeedViewModel) {
    viewModel.loadMore()
}
