package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Vision AI 分析结果
 */
data class VisionAnalysisResult(
    @SerializedName("car_info")
    val carInfo: CarInfo? = null,
    @SerializedName("license_plate")
    val licensePlate: String? = null,
    @SerializedName("license_plate_user")
    val licensePlateUser: LicensePlateUserInfo? = null,
    @SerializedName("raw_content")
    val rawContent: String? = null,
    @SerializedName("full_analysis")
    val fullAnalysis: String? = null,
    @SerializedName("license_plate_candidates")
    val licensePlateCandidates: List<String>? = null
)
