package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 消息联系人（最近/群聊/好友/关注/粉丝），teamId 非空表示群聊
 */
data class MessageContact(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long = 0L,
    @SerializedName("type") @JsonAdapter(FlexibleStringAdapter::class) val type: String = "",
    @SerializedName("name") @JsonAdapter(FlexibleStringAdapter::class) val name: String = "",
    @SerializedName("type_name") @JsonAdapter(FlexibleStringAdapter::class) val typeName: String = "",
    @SerializedName("team_id") val teamId: Long? = null,
    @SerializedName("avatar") val avatar: String? = null
)
