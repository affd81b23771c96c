/*
 * Gson model of a private-conversation message page: the messages, the target message id, and
 * flags for more messages before or after.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class PrivateMessageContextResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("conversation_type") val conversationType: String = ChatSearchConversationType.PRIVATE.rawValue,
    @SerializedName("target_message_id") @JsonAdapter(FlexibleLongAdapter::class) val targetMessageId: Long = 0,
    @SerializedName("has_before") val hasBefore: Boolean = false,
    @SerializedName("has_after") val hasAfter: Boolean = false,
    @SerializedName("messages") val messages: List<ChatHistoryMessage> = emptyList(),
    @SerializedName("message") val message: String? = null,
)
