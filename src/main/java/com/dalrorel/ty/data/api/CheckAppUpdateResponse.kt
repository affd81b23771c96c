/*
 * Gson model of an app-update check reply, mapping snake_case JSON keys to the success flag,
 * update flag, message and optional update details.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CheckAppUpdateResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("has_update") val hasUpdate: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("update_info") val updateInfo: AppUpdateInfo? = null
)
