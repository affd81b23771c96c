package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 群预览信息
 */
data class GroupPreviewInfo(
    @SerializedName("team_id") @JsonAdapter(FlexibleLongAdapter::class) val teamId: Long,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("member_count") @JsonAdapter(FlexibleIntAdapter::class) val memberCount: Int,
    @SerializedName("member_avatars") val memberAvatars: List<String> = emptyList(),
    @SerializedName("requires_approval") val requiresApproval: Boolean
)
