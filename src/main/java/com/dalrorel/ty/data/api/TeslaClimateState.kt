/*
 * Carries the cabin and outside temperatures, the climate and preconditioning flags and the seat
 * heater levels, which Gson maps from snake_case keys.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * A null default on each property keeps a missing key null rather than zero or false, so callers
 * can tell absent data apart from off.
 */
data class TeslaClimateState(
    @SerializedName("inside_temp") val insideTemp: Double? = null,
    @SerializedName("outside_temp") val outsideTemp: Double? = null,
    @SerializedName("driver_temp_setting") val driverTempSetting: Double? = null,
    @SerializedName("passenger_temp_setting") val passengerTempSetting: Double? = null,
    @SerializedName("is_climate_on") val isClimateOn: Boolean? = null,
    @SerializedName("seat_heater_left") val seatHeaterLeft: Int? = null,
    @SerializedName("seat_heater_right") val seatHeaterRight: Int? = null,
    @SerializedName("is_preconditioning") val isPreconditioning: Boolean? = null
)
