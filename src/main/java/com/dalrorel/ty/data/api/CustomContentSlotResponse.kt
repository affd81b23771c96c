/*
 * Same shape as the detail response: a success flag, an optional message and an optional single
 * slot payload.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CustomContentSlotResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: CustomContentSlotPayload? = null
)
