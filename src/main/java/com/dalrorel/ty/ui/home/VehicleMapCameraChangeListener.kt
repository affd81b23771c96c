/*
 * Keeps map-derived UI state in step with the camera. While the camera moves, it only suspends the
 * rendered users. When the movement finishes, it records the center, visible radius and dominant
 * span, then refreshes the user layer, the trip POI library and the service stations for the new
 * view. The caller shares these state holders, and this listener only reads hasInitialCamera.
 */
package com.dalrorel.ty.ui.home

import com.dalrorel.ty.ui.nearby.calculateVisibleRadiusKm
import android.content.Context

import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.dalrorel.ty.data.model.MapFilterSettings
import com.dalrorel.ty.data.model.TripPOILibraryMapItem
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel
import com.dalrorel.ty.viewmodel.VehicleMapUserViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VehicleMapCameraChangeListener(
    private val aMap: AMap,
    private val context: Context,
    private val scope: CoroutineScope,
    private val serviceViewModel: EVServiceMapViewModel,
    private val userLayerViewModel: VehicleMapUserViewModel,
    private val mapFilterSettings: MutableState<MapFilterSettings>,
    private val currentMapCenter: MutableState<LatLng>,
    private val currentVisibleRadiusKm: MutableState<Double>,
    private val currentDominantSpan: MutableState<Double>,
    private val tripPOIItems: MutableState<List<TripPOILibraryMapItem>>,
    private val tripPOIQueryKey: MutableState<String>,
    private val isLoadingTripPOI: MutableState<Boolean>,
    private val hasInitialCamera: MutableState<Boolean>,
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(position: CameraPosition?) {
        // Only the user layer reacts during motion. All state updates wait for
        // onCameraChangeFinish.
        userLayerViewModel.suspendRenderedUsersForCameraMotion()
    }

    override fun onCameraChangeFinish(position: CameraPosition?) {
        if (position == null) {
            return
        }
        val region = aMap.visibleVehicleMapRegion(position.target)
        // Very small regions are ignored until the initial camera has been set.
        if (region != null && !hasInitialCamera.value && region.dominantSpan <= 0.0012) {
            // Returning here leaves the center, the radius and every layer unchanged, so a tiny
            // early region starts no loads.
            return
        }
        currentMapCenter.value = position.target
        // The radius is updated on every finish that passes the check above, even when region is
        // null.
        currentVisibleRadiusKm.value = calculateVisibleRadiusKm(aMap, position.target)
        // A null region keeps the previous span.
        if (region != null) {
            currentDominantSpan.value = region.dominantSpan
        }
        if (mapFilterSettings.value.showUsers && region != null) {
            userLayerViewModel.displayUsersInRegion(region)
        }
        // Trip POI loading receives the region even when it is null, and it reads the filter
        // settings itself.
        loadTripPOILibrary(
            scope = scope,
            settings = mapFilterSettings,
            tripPOIItems = tripPOIItems,
            tripPOIQueryKey = tripPOIQueryKey,
            isLoadingTripPOI = isLoadingTripPOI,
            region = region,
        )
        if (mapFilterSettings.value.selectedServiceTypes.isNotEmpty()) {
            scope.launch {
                // The radius is read when the coroutine runs, not when it is launched.
                serviceViewModel.loadServiceStationsNear(
                    appContext = context,
                    center = position.target,
                    radiusKm = currentVisibleRadiusKm.value,
                )
            }
        }
    }
}
