/*
 * Carries the create call's result: a success flag, false unless sent, and an optional id.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class AdminVersionUpdateCreateResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("id")
    val id: Int? = null
)
