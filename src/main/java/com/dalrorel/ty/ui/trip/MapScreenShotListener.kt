/*
 * Bridges AMap screenshot callbacks into Compose state: both overloads store the delivered bitmap,
 * possibly null, and ignore the status code.
 */
package com.dalrorel.ty.ui.trip

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap

private class MapScreenShotListener(
    private val snapshotBitmap: MutableState<Bitmap?>
) : AMap.OnMapScreenShotListener {
    override fun onMapScreenShot(bitmap: Bitmap?) {
        snapshotBitmap.value = bitmap
    }

    override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
        snapshotBitmap.value = bitmap
    }
}
