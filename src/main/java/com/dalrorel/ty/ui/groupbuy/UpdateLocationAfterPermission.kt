/*
 * Fetches the current location and, when it is non-null, passes its first and second values to
 * updateLocation.
 */
package com.dalrorel.ty.ui.groupbuy

import android.content.Context
import com.dalrorel.ty.viewmodel.GroupBuyHomeViewModel

/**
 * 权限授予后更新位置
 */
suspend fun updateLocationAfterPermission(
    context: Context,
    viewModel: GroupBuyHomeViewModel
) {
    val location = getCurrentLocation(context)
    if (location != null) {
        viewModel.updateLocation(location.first, location.second)
    }
}
