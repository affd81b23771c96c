package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Group message context response
 */
data class GroupMessageContextResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("conversation_type") val conversationType: String = ChatSearchConversationType.GROUP.rawValue,
    @SerializedName("target_message_id") @JsonAdapter(FlexibleLongAdapter::class) val targetMessageId: Long = 0L,
    @SerializedName("has_before") val hasBefore: Boolean = false,
    @SerializedName("has_after") val hasAfter: Boolean = false,
    @SerializedName("messages") val messages: List<TeamChatMessage> = emptyList(),
    @SerializedName("message") val message: String? = null
)
