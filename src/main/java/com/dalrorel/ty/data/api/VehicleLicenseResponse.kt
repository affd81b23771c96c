package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 机动车行驶证识别返回数据
 */
data class VehicleLicenseResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("plate_number") val plateNumber: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("vehicle_type") val vehicleType: String? = null,
    @SerializedName("use_character") val useCharacter: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("vin") val vin: String? = null,
    @SerializedName("engine_number") val engineNumber: String? = null,
    @SerializedName("register_date") val registerDate: String? = null,
    @SerializedName("issue_date") val issueDate: String? = null,
    @SerializedName("data") val data: VehicleLicenseData? = null,
)
