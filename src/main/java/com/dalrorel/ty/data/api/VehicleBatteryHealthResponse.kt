/*
 * Holds one page of battery-health snapshots, with its total and limit, read from JSON by Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an empty instance has an empty list and zero counts.
 */
data class VehicleBatteryHealthResponse(
    @SerializedName("list") val list: List<VehicleBatteryHealthSnapshot> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("limit") val limit: Int = 0
)
