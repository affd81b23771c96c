/*
 * Gson maps JSON into an integer enabled flag and optional project code.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SimplifiedModeEnabledPublicResponse(
    @SerializedName("enabled") val enabled: Int? = null,
    @SerializedName("project_code") val projectCode: String? = null
)
