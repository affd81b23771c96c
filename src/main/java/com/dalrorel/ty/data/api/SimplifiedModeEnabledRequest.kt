/*
 * Gson serializes a required integer enabled flag and optional project code.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SimplifiedModeEnabledRequest(
    @SerializedName("enabled") val enabled: Int,
    @SerializedName("project_code") val projectCode: String? = null
)
