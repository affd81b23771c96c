/*
 * Disposal result for a Compose effect: when the effect leaves composition, it detaches the
 * lifecycle observer and then destroys the map view.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

import com.amap.api.maps.MapView

internal class TripDetailMapViewDisposableEffect(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops further lifecycle callbacks before the map is
        // destroyed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
