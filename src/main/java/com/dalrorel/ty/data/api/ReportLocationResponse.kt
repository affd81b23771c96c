/*
 * Result of a location report: a success flag defaulting to false and an optional message.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ReportLocationResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null
)
