/*
 * Holds a vehicle's lock, odometer, sentry, valet and speed-limit state as parsed from JSON by
 * Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON reads as null.
 */
data class TeslaVehicleState(
    @SerializedName("locked") val locked: Boolean? = null,
    @SerializedName("odometer") val odometer: Double? = null,
    @SerializedName("sentry_mode") val sentryMode: Boolean? = null,
    @SerializedName("valet_mode") val valetMode: Boolean? = null,
    @SerializedName("speed_limit_mode") val speedLimitMode: TeslaSpeedLimitMode? = null,
)
