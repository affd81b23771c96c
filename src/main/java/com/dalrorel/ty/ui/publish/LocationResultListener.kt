/*
 * Receives a location result from the client and resumes the waiting coroutine with it, or with
 * null on failure. It then stops and destroys the client, so each client serves one request.
 */
package com.dalrorel.ty.ui.publish

import android.location.Location
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * 定位监听器：接收定位结果并恢复协程
 */
internal class LocationResultListener(
    private val cont: CancellableContinuation<Location?>,
    private val client: AMapLocationClient
) : AMapLocationListener {
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        // A coroutine that was already cancelled or resumed must not be resumed again, but the
        // client is still released.
        if (!cont.isActive) {
            client.stopLocation()
            client.onDestroy()
            return
        }
        // Only errorCode 0 counts as success; a null result or any other code resumes with null.
        val result = if (aMapLocation != null && aMapLocation.errorCode == 0) {
            Log.d("com.dalrorel.ty", "定位成功 lat=${aMapLocation.latitude} lng=${aMapLocation.longitude}")
            aMapLocation
        } else {
            Log.e("com.dalrorel.ty", "定位失败 code=${aMapLocation?.errorCode} info=${aMapLocation?.errorInfo}")
            null
        }
        cont.resume(result)
        client.stopLocation()
        client.onDestroy()
    }
}
