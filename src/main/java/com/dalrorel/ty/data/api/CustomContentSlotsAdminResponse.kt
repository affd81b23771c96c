/*
 * Admin list response; data defaults to an empty list rather than null when it is omitted.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CustomContentSlotsAdminResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: List<CustomContentSlotPayload> = emptyList()
)
