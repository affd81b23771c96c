package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 评价响应
 */
data class OrderReview(
    @SerializedName("id")
    val id: Int,
    @SerializedName("rating")
    val rating: Int,
    @SerializedName("quality_rating")
    val qualityRating: Int = 0,
    @SerializedName("service_rating")
    val serviceRating: Int = 0,
    @SerializedName("value_rating")
    val valueRating: Int = 0,
    @SerializedName("content")
    val content: String = "",
    @SerializedName("is_anonymous")
    val isAnonymous: Int = 0,
    @SerializedName("user_name")
    val userName: String = "",
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("time")
    val time: String? = null,
    @SerializedName("media")
    val media: List<ReviewMedia> = emptyList()
)
