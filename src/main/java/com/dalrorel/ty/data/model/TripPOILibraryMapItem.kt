package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 地图上的行程地点库地点
 */
data class TripPOILibraryMapItem(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("latitude")
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    val longitude: Double = 0.0,
    @SerializedName("image")
    val image: String = ""
)
