/*
 * Runs a nearby-service search centered on the map center and visible radius held in Compose
 * state, through searchNearbyServices rather than the automatic variant.
 */
package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel

/** 以当前地图中心和可见半径搜索附近服务 */
internal suspend fun searchNearbyServicesFromMap(
    serviceViewModel: EVServiceMapViewModel,
    context: Context,
    currentMapCenter: MutableState<LatLng>,
    currentVisibleRadiusKm: MutableState<Double>
) {
    // Both values are read at call time.
    serviceViewModel.searchNearbyServices(
        context,
        LatLonPoint(currentMapCenter.value.latitude, currentMapCenter.value.longitude),
        currentVisibleRadiusKm.value
    )
}
