/*
 * Same field layout and Gson names as TeslaSpeedLimitMode, but as a separate type. An absent field
 * stays null. A value under a kph-named alternate key fills the Mph-named property without any
 * conversion.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TeslaSpeedLimitModeInfo(
    @SerializedName(value = "active", alternate = ["acitve"]) val active: Boolean? = null,
    @SerializedName(
        value = "currentSpeedLimit",
        alternate = ["current_limit_mph", "current_limit_kph"],
    ) val currentLimitMph: Double? = null,
    @SerializedName(
        value = "maxSpeedLimit",
        alternate = ["max_limit_mph", "max_limit_kph"],
    ) val maxLimitMph: Double? = null,
    @SerializedName(
        value = "minSpeedLimit",
        alternate = ["min_limit_mph", "min_limit_kph"],
    ) val minLimitMph: Double? = null,
    @SerializedName(
        value = "pinCodeSetSpeed",
        alternate = ["pin_code_set_speed", "pin_code_set"],
    ) val pinCodeSetSpeed: Boolean? = null,
)
