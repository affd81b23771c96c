/*
 * Cleanup run when the effect leaves composition: detaches the observer from the owner's
 * lifecycle, then calls the map view's onDestroy.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.MapView

class TripPlaceMapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
