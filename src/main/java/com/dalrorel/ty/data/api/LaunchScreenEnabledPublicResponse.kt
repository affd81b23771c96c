package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * null enabled means no value was sent.
 */
data class LaunchScreenEnabledPublicResponse(
    @SerializedName("enabled") val enabled: Int? = null
)
