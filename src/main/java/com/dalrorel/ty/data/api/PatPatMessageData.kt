package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 拍一拍消息数据。
 */
data class PatPatMessageData(
    @SerializedName("sender_uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val senderUid: Long,
    @SerializedName("receiver_uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val receiverUid: Long,
    @SerializedName("action_name")
    val actionName: String,
    @SerializedName("custom_text")
    val customText: String,
    @SerializedName("icon")
    val icon: String? = null,
    @SerializedName("color")
    val color: String? = null
)
