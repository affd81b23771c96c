package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 位置 POI（附近地点 / 高德搜索结果），distance 单位为米
 */
data class LocationPOI(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") @JsonAdapter(FlexibleStringAdapter::class) val name: String = "",
    @SerializedName("address") val address: String? = null,
    @SerializedName("latitude") @JsonAdapter(FlexibleDoubleAdapter::class) val latitude: Double = 0.0,
    @SerializedName("longitude") @JsonAdapter(FlexibleDoubleAdapter::class) val longitude: Double = 0.0,
    @SerializedName("province") val province: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("distance") @JsonAdapter(FlexibleIntAdapter::class) val distance: Int = 0
)
