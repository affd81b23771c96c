/*
 * Compose effect cleanup that stops forwarding host lifecycle events and then destroys the map
 * view.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.amap.api.maps.MapView

internal class MapViewLifecycleDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The observer is removed first, so it receives no further events once the view is
        // destroyed.
        mapView.onDestroy()
    }
}
