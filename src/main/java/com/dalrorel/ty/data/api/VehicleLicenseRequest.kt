package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 行驶证识别请求：已上传图片的地址与 key，side 为 front 或 back */
data class VehicleLicenseRequest(
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("image_key") val imageKey: String,
    @SerializedName("side") val side: String
)
