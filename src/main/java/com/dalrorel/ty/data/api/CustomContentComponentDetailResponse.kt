/*
 * Wraps a single component lookup; data stays null when the response carries no component.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CustomContentComponentDetailResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: CustomContentComponent? = null,
)
