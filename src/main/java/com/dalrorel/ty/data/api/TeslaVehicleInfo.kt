package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Tesla 车辆信息（单辆车）
 * 字段名通过 @SerializedName 与后端返回的 JSON 键对应。
 */
data class TeslaVehicleInfo(
    @SerializedName("id") val id: String = "",
    @SerializedName("vehicleId") val vehicleId: String? = null,
    @SerializedName("displayName") val displayName: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("existingTripRecordsCount") val existingTripRecordsCount: Int? = null,
    @SerializedName("vehicleImageUrl") val vehicleImageUrl: String? = null,
    @SerializedName("carTypeCode") val carTypeCode: String? = null,
    @SerializedName("batteryModel") val batteryModel: String? = null,
    @SerializedName("vehicleState") val vehicleState: TeslaVehicleState? = null,
    @SerializedName("img") val img: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("models") val models: String? = null,
    @SerializedName("year") val year: String? = null,
    @SerializedName("ver") val ver: String? = null,
    @SerializedName("display") val display: String? = null,
    @SerializedName("number") val number: String? = null,
    @SerializedName("odrStat") val odrStat: Int? = null,
    @SerializedName("vin") val vin: String? = null,
)
