/*
 * Thin wrapper that asks the view model to page in more messages.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.viewmodel.ChatDetailViewModel

internal fun requestLoadMore(viewModel: ChatDetailViewModel) {
    viewModel.loadMore()
}
