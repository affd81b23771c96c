package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 聊天记录消息（后端返回）
 */
data class ChatHistoryMessage(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long,
    @SerializedName("content") val content: String,
    @SerializedName("msg_type") val msgType: Int,
    @SerializedName("is_send") val isSend: Int,
    @SerializedName("media_src") val mediaSrc: String? = null,
    @SerializedName("atime") @JsonAdapter(FlexibleLongAdapter::class) val atime: Long = 0,
    @SerializedName("post_id") @JsonAdapter(FlexibleLongAdapter::class) val postId: Long = 0,
    @SerializedName("prd_id") @JsonAdapter(FlexibleLongAdapter::class) val prdId: Long = 0,
    @SerializedName("talk_id") @JsonAdapter(FlexibleLongAdapter::class) val talkId: Long = 0,
    @SerializedName("talk_type") val talkType: Int? = null,
    @SerializedName("sender_id") @JsonAdapter(FlexibleLongAdapter::class) val senderId: Long = 0,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("sender_avatar") val senderAvatar: String? = null,
    @SerializedName("is_revoke") val isRevoke: Int? = null,
    @SerializedName("patpat") val patpat: PatPatMessageData? = null
) {
    /** 是否为发送消息 */
    val isOutgoing: Boolean
        get() = isSend == 1

    /** 是否已撤回 */
    val isRevoked: Boolean
        get() = (isRevoke ?: 0) == 1
}
