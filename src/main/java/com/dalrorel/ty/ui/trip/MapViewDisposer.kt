/*
 * Cleanup for a disposable effect. dispose first detaches the observer from the owner's lifecycle,
 * so it gets no later events, and then calls onDestroy on the map view.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.amap.api.maps.MapView

internal class MapViewDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
): DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
