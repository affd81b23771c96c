/*
 * Keeps map state in step with the camera. When a move or zoom finishes, it stores the new center
 * and visible radius in shared Compose state. If auto search is on, it also starts a nearby
 * service search for that area on the given scope.
 */
package com.dalrorel.ty.ui.nearby

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
internal class CameraChangeListener(
    private val aMap: AMap,
    private val scope: CoroutineScope,
    private val currentMapCenter: MutableState<LatLng>,
    private val currentVisibleRadiusKm: MutableState<Double>,
    private val isAutoSearchEnabled: State<Boolean>,
    private val serviceViewModel: EVServiceMapViewModel,
    private val context: Context
) : AMap.OnCameraChangeListener {

    /**
     * Left empty, so state and search only update in onCameraChangeFinish.
     */
    override fun onCameraChange(position: CameraPosition?) {}

    override fun onCameraChangeFinish(position: CameraPosition?) {
        // A null position is ignored, and the states keep their last values.
        position?.let {
            currentMapCenter.value = it.target
            val radiusKm = calculateVisibleRadiusKm(aMap, it.target)
            currentVisibleRadiusKm.value = radiusKm
            // The flag is read at finish time, so a toggle takes effect on the next camera stop.
            // The search uses the radius just computed, so a 3.2 km view searches 3.2 km.
            if (isAutoSearchEnabled.value) {
                scope.launch {
                    serviceViewModel.autoSearchNearbyServices(
                        context = context,
                        center = LatLonPoint(it.target.latitude, it.target.longitude),
                        radiusKm = radiusKm
                    )
                }
            }
        }
    }
}
