/*
 * Keeps the unit strings for distance, temperature and charge rate.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson stores the values as raw strings, and a missing key leaves null.
 */
data class TeslaGuiSettings(
    @SerializedName("gui_distance_units") val distanceUnits: String? = null,
    @SerializedName("gui_temperature_units") val temperatureUnits: String? = null,
    @SerializedName("gui_charge_rate_units") val chargeRateUnits: String? = null
)
