/*
 * Parsed reply carrying only a success flag, which stays false when the key is absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class AdminLaunchSimpleResponse(
    @SerializedName("success") val success: Boolean = false
)
