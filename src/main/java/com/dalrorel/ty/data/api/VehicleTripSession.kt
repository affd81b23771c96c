/*
 * Gson model of one recorded trip, holding its start, latest and end positions and battery levels
 * plus totals. Distance, duration and record count default to 0, and trip status to empty, when
 * the body omits them, while positions and times stay null. The two derived properties read
 * tripStatus and lastRecordedAt without changing them.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * One recorded trip of a vehicle; an active trip is still being recorded. Distance is in meters,
 * duration in seconds.
 */
data class VehicleTripSession(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("id") val id: Long = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("car_id") val carId: String? = null,
    @SerializedName("vin") val vin: String? = null,
    @SerializedName("trip_status") val tripStatus: String = "",
    @SerializedName("start_lat") val startLat: Double? = null,
    @SerializedName("start_lon") val startLon: Double? = null,
    @SerializedName("last_lat") val lastLat: Double? = null,
    @SerializedName("last_lon") val lastLon: Double? = null,
    @SerializedName("end_lat") val endLat: Double? = null,
    @SerializedName("end_lon") val endLon: Double? = null,
    @SerializedName("start_battery_level") val startBatteryLevel: Int? = null,
    @SerializedName("last_battery_level") val lastBatteryLevel: Int? = null,
    @SerializedName("end_battery_level") val endBatteryLevel: Int? = null,
    @SerializedName("max_speed") val maxSpeed: Int? = null,
    @SerializedName("distance_meters") val distanceMeters: Int = 0,
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
    @SerializedName("record_count") val recordCount: Int = 0,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("last_recorded_at") val lastRecordedAt: String? = null,
    @SerializedName("finished_at") val finishedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
) {
    // True only for the exact value "active". A missing trip_status leaves the empty default and
    // reads as not active.
    val isActive: Boolean
        get() = tripStatus == "active"

    // Returns lastRecordedAt unchanged, so it is null whenever last_recorded_at is absent.
    val lastPointAt: String?
        get() = lastRecordedAt
}
