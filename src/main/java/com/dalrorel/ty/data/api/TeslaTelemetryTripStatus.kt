/*
 * Holds a trip and telemetry status reply decoded by Gson, with one nullable property per JSON key
 * and no behaviour of its own. Each key is matched in camelCase or its snake_case form through the
 * alternate names, so either naming style fills the same property. When a reply carries both
 * spellings of one key, Gson keeps whichever appears last in the object. The id and timestamp
 * properties are read through FlexibleLongAdapter rather than Gson's default Long handling, while
 * the counts, distances and durations use the default Int parsing.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter defaults to null, so Kotlin also generates a parameterless
 * constructor, which Gson can use; a key missing from the reply therefore leaves its property null
 * rather than false or zero. Callers must read null as unknown. For example, telemetryFresh being
 * null means the reply did not say, which differs from false. Two keys break the camelCase and
 * snake_case pattern: bound also accepts is_bound, and status also accepts trip_status. The
 * message and uid keys have a single accepted spelling.
 */
data class TeslaTelemetryTripStatus(
    @SerializedName(value = "bound", alternate = ["is_bound"])
    val bound: Boolean? = null,
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long? = null,
    @SerializedName("vin")
    val vin: String? = null,
    @SerializedName(value = "carId", alternate = ["car_id"])
    val carId: String? = null,
    @SerializedName(value = "telemetryOnline", alternate = ["telemetry_online"])
    val telemetryOnline: Boolean? = null,
    @SerializedName(value = "telemetryFresh", alternate = ["telemetry_fresh"])
    val telemetryFresh: Boolean? = null,
    @SerializedName(value = "lastTelemetryAt", alternate = ["last_telemetry_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val lastTelemetryAt: Long? = null,
    @SerializedName(value = "lastVehicleTelemetryAt", alternate = ["last_vehicle_telemetry_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val lastVehicleTelemetryAt: Long? = null,
    @SerializedName(value = "lastConnectivityAt", alternate = ["last_connectivity_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val lastConnectivityAt: Long? = null,
    @SerializedName(value = "connectivityStatus", alternate = ["connectivity_status"])
    val connectivityStatus: String? = null,
    @SerializedName(value = "sleepReferenceAt", alternate = ["sleep_reference_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val sleepReferenceAt: Long? = null,
    @SerializedName(value = "telemetryCarState", alternate = ["telemetry_car_state"])
    val telemetryCarState: String? = null,
    @SerializedName(value = "telemetryHistoryCount", alternate = ["telemetry_history_count"])
    val telemetryHistoryCount: Int? = null,
    @SerializedName(value = "tripSessionCount", alternate = ["trip_session_count"])
    val tripSessionCount: Int? = null,
    @SerializedName(value = "tripPointCount", alternate = ["trip_point_count"])
    val tripPointCount: Int? = null,
    @SerializedName(value = "hasActiveTrip", alternate = ["has_active_trip"])
    val hasActiveTrip: Boolean? = null,
    @SerializedName(value = "activeTripId", alternate = ["active_trip_id"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val activeTripId: Long? = null,
    @SerializedName(value = "activeTripStartedAt", alternate = ["active_trip_started_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val activeTripStartedAt: Long? = null,
    @SerializedName(value = "activeTripDistanceMeters", alternate = ["active_trip_distance_meters"])
    val activeTripDistanceMeters: Int? = null,
    @SerializedName(value = "activeTripDurationSeconds", alternate = ["active_trip_duration_seconds"])
    val activeTripDurationSeconds: Int? = null,
    @SerializedName(value = "activeTripPointCount", alternate = ["active_trip_point_count"])
    val activeTripPointCount: Int? = null,
    @SerializedName(value = "activeTripLastPointAt", alternate = ["active_trip_last_point_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val activeTripLastPointAt: Long? = null,
    @SerializedName(value = "latestHistoryAt", alternate = ["latest_history_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val latestHistoryAt: Long? = null,
    @SerializedName(value = "latestHistoryPointType", alternate = ["latest_history_point_type"])
    val latestHistoryPointType: String? = null,
    @SerializedName(value = "latestHistoryTripId", alternate = ["latest_history_trip_id"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val latestHistoryTripId: Long? = null,
    @SerializedName(value = "latestCompletedTripId", alternate = ["latest_completed_trip_id"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val latestCompletedTripId: Long? = null,
    @SerializedName(value = "latestCompletedTripAt", alternate = ["latest_completed_trip_at"])
    @JsonAdapter(FlexibleLongAdapter::class)
    val latestCompletedTripAt: Long? = null,
    @SerializedName(value = "canBackgroundTrack", alternate = ["can_background_track"])
    val canBackgroundTrack: Boolean? = null,
    @SerializedName(value = "status", alternate = ["trip_status"])
    val status: String? = null,
    @SerializedName("message")
    val message: String? = null
)
