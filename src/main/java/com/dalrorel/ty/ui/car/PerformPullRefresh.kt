package com.dalrorel.ty.ui.car

import com.dalrorel.ty.viewmodel.CarViewModel

/**
 * 执行下拉刷新操作
 * @param viewModel CarViewModel 实例
 */
suspend fun performPullRefresh(viewModel: CarViewModel) {
    // Suspends until the view model's refresh returns, so callers can hold a refreshing indicator
    // until then.
    viewModel.performPullToRefresh()
}
