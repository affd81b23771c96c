package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 团购商户
 */
data class GroupBuyMerchant(
    @SerializedName("mid")
    val mid: Int,
    @SerializedName("mname")
    val mname: String,
    @SerializedName("logo")
    val logo: String? = null,
    @SerializedName("cover_img")
    val coverImg: String? = null,
    @SerializedName("address")
    val address: String,
    @SerializedName("distance")
    val distance: Double? = null, // 距离
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("rating")
    val rating: Double = 0.0, // 评分
    @SerializedName("service_rating")
    val serviceRating: Double? = null, // 服务评分
    @SerializedName("value_rating")
    val valueRating: Double? = null, // 超值评分
    @SerializedName("environment_rating")
    val environmentRating: Double? = null, // 环境评分
    @SerializedName("review_count")
    val reviewCount: Int = 0, // 评价数量
    @SerializedName("business_hours")
    val businessHours: String? = null, // 营业时间
    @SerializedName("business_status")
    val businessStatus: Int? = null, // 营业状态
    @SerializedName("service_tags")
    @JsonAdapter(StringListAdapter::class)
    val serviceTags: List<String> = emptyList(), // 服务标签
    @SerializedName("phone")
    val phone: String? = null, // 电话
    @SerializedName("is_verified")
    val isVerified: Int? = null, // 是否认证
    @SerializedName("status")
    val status: Int? = null // 状态
)
