/*
 * Reads the current location and, only when it is non-null, passes its two values to
 * updateLocation.
 */
package com.dalrorel.ty.ui.groupbuy

import android.content.Context
import com.dalrorel.ty.viewmodel.GroupBuyHomeViewModel

/**
 * 加载初始位置
 */
suspend fun loadInitialLocation(
    context: Context,
    viewModel: GroupBuyHomeViewModel
) {
    val location = getCurrentLocation(context)
    if (location != null) {
        viewModel.updateLocation(location.first, location.second)
    }
}
