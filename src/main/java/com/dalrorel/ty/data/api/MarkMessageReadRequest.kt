package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 标记会话已读：conversationType 为 group 或 private；私聊 teamId 传 0 */
data class MarkMessageReadRequest(
    @SerializedName("conversation_type") val conversationType: String,
    @SerializedName("team_id") val teamId: Long,
    @SerializedName("receiver_id") val receiverId: Long?
)
