/*
 * Banner delete result with optional message; missing success reads false.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class VehicleControlBannerDeleteResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null
)
