/*
 * On dispose, it clears the map's camera and marker listeners, and a null map makes it do nothing.
 */
package com.dalrorel.ty.ui.nearby

import androidx.compose.runtime.DisposableEffectResult
import com.amap.api.maps.AMap

internal class NearbyMapDisposable(private val map: AMap?) : DisposableEffectResult {
    override fun dispose() {
        map?.setOnCameraChangeListener(null)
        map?.setOnMarkerClickListener(null)
    }
}
