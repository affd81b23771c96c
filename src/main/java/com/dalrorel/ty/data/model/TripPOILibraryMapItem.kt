package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 地图上的行程地点库地点
 */
data class TripPOILibraryMapItem(
    @SerializedName("name")
    val name: String = ""
)
