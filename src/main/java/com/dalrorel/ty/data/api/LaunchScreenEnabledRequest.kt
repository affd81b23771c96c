/*
 * Request body carrying the launch screen enabled flag as an integer.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class LaunchScreenEnabledRequest(
    @SerializedName("enabled") val enabled: Int
)
