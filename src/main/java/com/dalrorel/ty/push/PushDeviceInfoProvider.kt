/*
 * Reads the install id and the current Build fields on every call. A missing OS release falls back
 * to the SDK level number, e.g. "34", and a missing model or brand falls back to "unknown".
 */
package com.dalrorel.ty.push

import android.content.Context
import android.os.Build
import com.dalrorel.ty.utils.DeviceIdentity

/**
 * Device fields sent with saveDevice/removeDevice; cid is the install id.
 */
object PushDeviceInfoProvider {
    data class PushDeviceInfo(
        val cid: String,
        val osver: String,
        val model: String,
        val brand: String
    )

    fun collect(context: Context): PushDeviceInfo = PushDeviceInfo(
        cid = DeviceIdentity.getOrCreateInstallId(context),
        osver = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
        model = Build.MODEL ?: "unknown",
        brand = Build.BRAND ?: "unknown"
    )
}
