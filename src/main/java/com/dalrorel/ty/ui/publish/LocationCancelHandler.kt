/*
 * Cancellation callback that stops the location client and releases it, whatever the cancellation
 * cause.
 */
package com.dalrorel.ty.ui.publish

import com.amap.api.location.AMapLocationClient

internal class LocationCancelHandler(
    private val client: AMapLocationClient
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        client.stopLocation()
        client.onDestroy()
    }
}
