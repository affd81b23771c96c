/*
 * Wraps the view model's loadMore call in a suspending invoke operator.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.viewmodel.ModPostsViewModel

internal class LoadMoreAction(
    private val viewModel: ModPostsViewModel
) {
    suspend operator fun invoke() {
        viewModel.loadMore()
    }
}
