/*
 * Wraps a settings reply for Gson: a success flag, a message, and an optional UserSetting payload.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * The nullable data field means callers check it before reading settings.
 */
data class UserSettingResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("data")
    val data: UserSetting? = null
)
