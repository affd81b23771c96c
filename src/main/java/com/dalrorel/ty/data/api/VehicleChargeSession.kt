/*
 * Gson model of one vehicle charging session as the server sends it. Ids pass through
 * FlexibleLongAdapter, while the other fields use Gson's default mapping. A missing field becomes
 * null, or the empty or zero default where one is declared. Two derived properties sit on top: one
 * classifies the session from chargeStatus, and the other exposes the last record time under a
 * second name.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * One charging session of a vehicle; an active session is still charging. Power in kW, energy in
 * kWh, estimated cost in CNY.
 */
data class VehicleChargeSession(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("id") val id: Long = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("car_id") val carId: String? = null,
    @SerializedName("vin") val vin: String? = null,
    @SerializedName("charge_status") val chargeStatus: String = "",
    @SerializedName("source") val source: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("charge_state") val chargeState: String? = null,
    @SerializedName("start_battery_level") val startBatteryLevel: Int? = null,
    @SerializedName("end_battery_level") val endBatteryLevel: Int? = null,
    @SerializedName("peak_power_kw") val peakPowerKw: Double? = null,
    @SerializedName("average_power_kw") val averagePowerKw: Double? = null,
    @SerializedName("min_power_kw") val minPowerKw: Double? = null,
    @SerializedName("charger_current") val chargerCurrent: Double? = null,
    @SerializedName("charger_voltage") val chargerVoltage: Double? = null,
    @SerializedName("battery_temperature") val batteryTemperature: Double? = null,
    @SerializedName("energy_added_kwh") val energyAddedKwh: Double? = null,
    @SerializedName("energy_added_kwh_estimated") val energyAddedKwhEstimated: Double? = null,
    @SerializedName("estimated_cost_cny") val estimatedCostCny: Double? = null,
    @SerializedName("price_label") val priceLabel: String? = null,
    @SerializedName("charge_cost") val chargeCost: Int? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("finished_at") val finishedAt: String? = null,
    @SerializedName("last_recorded_at") val lastRecordedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
) {
    // Only the exact lowercase value "active" counts. The empty default left by a missing
    // charge_status reads as not active, as does any other spelling or case.
    val isActive: Boolean
        get() = chargeStatus == "active"

    // Gives the same value as lastRecordedAt, with no parsing or fallback, so it is null whenever
    // last_recorded_at is missing.
    val lastSampleAt: String?
        get() = lastRecordedAt
}
