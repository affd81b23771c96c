package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 地图可视范围内的行程地点库（GET /api/v1/ai/trip/poi/map 的 data）
 */
data class TripPOILibraryMapResponse(
    @SerializedName("items")
    val items: List<TripPOILibraryMapItem> = emptyList()
)
