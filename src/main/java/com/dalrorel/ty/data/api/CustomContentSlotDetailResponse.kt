/*
 * Gson response wrapper for one slot detail: a success flag, an optional message and at most one
 * slot payload.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CustomContentSlotDetailResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: CustomContentSlotPayload? = null
)
