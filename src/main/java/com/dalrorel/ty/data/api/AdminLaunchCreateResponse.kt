/*
 * Parsed reply holding a success flag and an optional id, which stay false and null when their
 * keys are missing.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class AdminLaunchCreateResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("id") val id: Int? = null
)
