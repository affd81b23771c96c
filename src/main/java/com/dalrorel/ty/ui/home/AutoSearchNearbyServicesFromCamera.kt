/*
 * Starts an automatic nearby-service search once the map camera settles, using the camera target
 * as the search center and the current visible radius from shared Compose state.
 */
package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.model.CameraPosition
import com.amap.api.services.core.LatLonPoint
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel

/** 镜头移动结束后以镜头中心自动搜索附近服务 */
internal suspend fun autoSearchNearbyServicesFromCamera(
    serviceViewModel: EVServiceMapViewModel,
    context: Context,
    position: CameraPosition,
    currentVisibleRadiusKm: MutableState<Double>
) {
    // The radius is read once here, so later changes to the state do not affect this search.
    serviceViewModel.autoSearchNearbyServices(
        context,
        LatLonPoint(
            position.target.latitude,
            position.target.longitude
        ),
        currentVisibleRadiusKm.value
    )
}
