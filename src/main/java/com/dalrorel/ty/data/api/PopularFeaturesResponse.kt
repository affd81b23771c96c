package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 热门功能响应 */
data class PopularFeaturesResponse(
    @SerializedName("features")
    val features: List<PopularFeature> = emptyList()
)
