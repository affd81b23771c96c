/*
 * Holds one charge-state JSON object as an immutable value, with Gson mapping each snake_case key
 * to its property.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a key that is absent or null in the JSON leaves that
 * property null.
 */
data class TeslaChargeState(
    @SerializedName("battery_level") val batteryLevel: Int? = null,
    @SerializedName("battery_range") val batteryRange: Double? = null,
    @SerializedName("charge_limit_soc") val chargeLimitSoc: Int? = null,
    @SerializedName("charge_rate") val chargeRate: Double? = null,
    @SerializedName("charging_state") val chargingState: String? = null,
    @SerializedName("time_to_full_charge") val timeToFullCharge: Double? = null,
    @SerializedName("charger_power") val chargerPower: Int? = null
)
