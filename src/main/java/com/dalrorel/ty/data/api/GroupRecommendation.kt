package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

// 首页玩乐小队推荐卡片数据
data class GroupRecommendation(
    @SerializedName("id") val id: Int,
    @SerializedName("team_id") val teamId: Int,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("priority") val priority: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("is_featured") val isFeatured: Int = 0,
    @SerializedName("recommend_reason") val recommendReason: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("is_enabled") val isEnabled: Int = 1,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("member_count") val memberCount: Int? = null,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("creator_uid") val creatorUid: Long? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class) @SerializedName("is_joined") val isJoined: Boolean? = null,
    @SerializedName("members") val members: List<String>? = null
)
