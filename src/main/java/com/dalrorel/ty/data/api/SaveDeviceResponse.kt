/*
 * Device-save reply whose result stays false unless the JSON sets it true.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SaveDeviceResponse(
    @SerializedName("result") val result: Boolean = false,
)
