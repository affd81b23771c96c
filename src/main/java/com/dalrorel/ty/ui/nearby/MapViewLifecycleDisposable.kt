/*
 * Returned from a DisposableEffect. When the effect leaves composition, it detaches the lifecycle
 * observer first, so no later events reach the map, and then destroys the MapView.
 */
package com.dalrorel.ty.ui.nearby

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.MapView

internal class MapViewLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
