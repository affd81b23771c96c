package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Single-banner response. data stays null when the body omits it, so callers check both success
 * and data.
 */
data class VehicleControlBannerDetailResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: VehicleControlBanner? = null
)
