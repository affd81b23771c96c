/*
 * Compose effect cleanup that removes the camera-change and marker-click listeners from an
 * optional map when the effect is disposed.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.amap.api.maps.AMap

internal class MapDisposeResult(
    private val map: AMap?,
) : DisposableEffectResult {
    override fun dispose() {
        map?.setOnCameraChangeListener(null)
        map?.setOnMarkerClickListener(null)
    }
}
