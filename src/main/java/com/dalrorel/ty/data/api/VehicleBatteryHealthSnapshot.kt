/*
 * Holds one battery and charging snapshot for a vehicle, as Gson maps it from JSON keys in snake
 * case to Kotlin properties. The id, uid and charging-flag fields go through the named adapters,
 * while every other field uses Gson's default conversion.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep these defaults. Nullable fields stay null when absent, whereas the
 * counters and energy totals fall back to zero.
 */
data class VehicleBatteryHealthSnapshot(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("id") val id: Long = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("uid") val uid: Long = 0,
    @SerializedName("car_id") val carId: String? = null,
    @SerializedName("vin") val vin: String? = null,
    @SerializedName("snapshot_date") val snapshotDate: String = "",
    @SerializedName("battery_level") val batteryLevel: Int? = null,
    @SerializedName("battery_range") val batteryRange: Double? = null,
    @SerializedName("estimated_full_range") val estimatedFullRange: Double? = null,
    @SerializedName("best_estimated_full_range") val bestEstimatedFullRange: Double? = null,
    @SerializedName("odometer") val odometer: Double? = null,
    @SerializedName("charge_limit_soc") val chargeLimitSoc: Int? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class) @SerializedName("is_charging") val isCharging: Boolean = false,
    @SerializedName("max_charge_power_kw") val maxChargePowerKw: Double = 0.0,
    @SerializedName("charge_energy_kwh") val chargeEnergyKwh: Double = 0.0,
    @SerializedName("fast_charge_energy_kwh") val fastChargeEnergyKwh: Double = 0.0,
    @SerializedName("charge_session_count") val chargeSessionCount: Int = 0,
    @SerializedName("latest_charge_type") val latestChargeType: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
