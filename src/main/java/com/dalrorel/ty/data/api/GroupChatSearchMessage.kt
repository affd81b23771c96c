/*
 * Maps one group chat search hit from JSON via Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * The three ids go through FlexibleLongAdapter and msgType through FlexibleIntAdapter instead of
 * Gson's default parsing; avatar and msgType may be null.
 */
data class GroupChatSearchMessage(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long,
    @SerializedName("msg_id") @JsonAdapter(FlexibleLongAdapter::class) val msgId: Long,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("content") val content: String,
    @SerializedName("create_time") val createTime: String,
    @SerializedName("msg_type") @JsonAdapter(FlexibleIntAdapter::class) val msgType: Int? = null
)
