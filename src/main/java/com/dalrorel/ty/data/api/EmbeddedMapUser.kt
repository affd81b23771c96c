package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * 地图上的用户点数据
 */
data class EmbeddedMapUser(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("id") val id: Long,
    /** 距离，可能是 Number 或字符串 */
    @JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("distance") val distance: Double? = null,
    /** 用户名 */
    @SerializedName("uname") val uname: String,
    /** 头像 */
    @SerializedName("avatar") val avatar: String,
    /** 纬度 */
    @JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("latitude") val latitude: Double,
    /** 经度 */
    @JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("longitude") val longitude: Double,
    /** 是否有车 */
    @SerializedName("hasCar") val hasCar: Boolean = false,
)
