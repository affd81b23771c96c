package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** One track point of a trip; lat/lon may be shifted for the map, realLat/realLon are as recorded. */
data class VehicleTripPoint(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("id") val id: Long = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("session_id") val sessionId: Long = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("server_id") val serverId: Long = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("car_id") val carId: String? = null,
    @SerializedName("vin") val vin: String? = null,
    @SerializedName("point_type") val pointType: String? = null,
    @SerializedName("data_source") val dataSource: String? = null,
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
    @SerializedName("real_lat") val realLat: Double? = null,
    @SerializedName("real_lon") val realLon: Double? = null,
    @SerializedName("heading") val heading: Int? = null,
    @SerializedName("speed") val speed: Int? = null,
    @SerializedName("battery_level") val batteryLevel: Int? = null,
    @SerializedName("shift_state") val shiftState: String? = null,
    @SerializedName("plugged_in") val pluggedIn: Boolean? = null,
    @SerializedName("moving") val moving: Boolean? = null,
    @SerializedName("odometer_meters") val odometerMeters: Int? = null,
    @SerializedName("recorded_at") val recordedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
