/*
 * Holds one message hit from a chat search response, mapped by Gson through the SerializedName
 * keys. The id, session, team, peer, sender and timestamp fields are read through
 * FlexibleLongAdapter. Every field has a default, so a missing key leaves 0, an empty string, null
 * or the private conversation type.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class ChatSearchMessageHit(
    @SerializedName("message_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val messageId: Long = 0,
    @SerializedName("conversation_type")
    val conversationTypeRaw: String = ChatSearchConversationType.PRIVATE.rawValue,
    @SerializedName("session_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val sessionId: Long = 0,
    @SerializedName("team_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val teamId: Long = 0,
    @SerializedName("peer_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val peerId: Long = 0,
    @SerializedName("conversation_name")
    val conversationName: String = "",
    @SerializedName("conversation_avatar")
    val conversationAvatar: String? = null,
    @SerializedName("sender_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val senderId: Long = 0,
    @SerializedName("sender_name")
    val senderName: String = "",
    @SerializedName("sender_avatar")
    val senderAvatar: String? = null,
    @SerializedName("content")
    val content: String = "",
    @SerializedName("message_type")
    val messageType: Int = 0,
    @SerializedName("timestamp")
    @JsonAdapter(FlexibleLongAdapter::class)
    val timestamp: Long = 0,
    @SerializedName("source")
    val source: String = ""
) {
    /**
     * Recomputed on every read by passing the raw string to fromRawValue.
     */
    val conversationType: ChatSearchConversationType
        get() = ChatSearchConversationType.fromRawValue(conversationTypeRaw)

    /**
     * Equal message ids from different conversation types give different keys. For example, id 42
     * yields "message_" plus the type's raw value plus "_42".
     */
    val stableId: String
        get() = "message_${conversationType.rawValue}_$messageId"
}
