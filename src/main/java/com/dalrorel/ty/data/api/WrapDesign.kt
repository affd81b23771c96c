package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 车衣设计
 *
 * 用户上传的车衣设计，包含图片、车型、互动数据等
 */
data class WrapDesign(
    @SerializedName("id") val id: Int,
    @SerializedName("uid") @JsonAdapter(FlexibleIntAdapter::class) val uid: Int? = null,
    @SerializedName("model_name") val name: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("like_count") @JsonAdapter(FlexibleIntAdapter::class) var likeCount: Int = 0,
    @SerializedName("comment_count") @JsonAdapter(FlexibleIntAdapter::class) var commentCount: Int = 0,
    @SerializedName("download_count") @JsonAdapter(FlexibleIntAdapter::class) var downloadCount: Int = 0,
    @SerializedName("created_at") @JsonAdapter(FlexibleIntAdapter::class) val createdAt: Int = 0,
    @SerializedName("uname") val userName: String = "",
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("is_liked") @JsonAdapter(FlexibleIntAdapter::class) var isLiked: Int = 0
)
