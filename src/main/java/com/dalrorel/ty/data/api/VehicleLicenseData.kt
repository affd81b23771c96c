package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 行驶证识别结果的嵌套数据 */
data class VehicleLicenseData(
    @SerializedName("plate_number") val plateNumber: String? = null
)
