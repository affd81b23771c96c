package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Vision AI 分析包装类
 */
data class VisionAnalysisWrapper(
    @SerializedName("status")
    val status: Int? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: VisionAnalysisResult? = null
)
