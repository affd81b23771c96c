/*
 * Fetches the device location, stores it in the nearby view model for the home map, and animates
 * the camera to a discovery region around it.
 */
package com.dalrorel.ty.ui.home

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.dalrorel.ty.ui.publish.getCurrentLocation
import com.dalrorel.ty.viewmodel.NearbyViewModel

/** 获取当前位置，更新首页地图位置并移动镜头 */
internal suspend fun moveMapToCurrentLocation(
    context: Context,
    nearbyViewModel: NearbyViewModel,
    map: AMap?
) {
    // A null location skips both steps.
    getCurrentLocation(context)?.let { loc ->
        nearbyViewModel.updateLocationForHomeMap(loc.latitude, loc.longitude)
        map?.moveCameraToRegion(
            defaultDiscoveryRegion(LatLng(loc.latitude, loc.longitude)),
            animated = true
        )
    }
}
