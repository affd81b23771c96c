/*
 * Starts a nearby service search around the map's current center. It reads the center and radius
 * states at call time and converts the map LatLng into the LatLonPoint the view model takes.
 */
package com.dalrorel.ty.ui.nearby

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel

internal suspend fun searchNearbyAroundCenter(
    serviceViewModel: EVServiceMapViewModel,
    context: Context,
    currentMapCenter: MutableState<LatLng>,
    searchRadius: State<Double>
) {
    serviceViewModel.searchNearbyServices(
        context = context,
        center = LatLonPoint(currentMapCenter.value.latitude, currentMapCenter.value.longitude),
        radiusKm = searchRadius.value
    )
}
