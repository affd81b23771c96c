/*
 * Launch screen switch reply; missing success reads false, missing enabled stays null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class LaunchScreenEnabledResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("enabled") val enabled: Int? = null
)
