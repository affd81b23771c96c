/*
 * Gson model of one conversation hit from a chat search. The raw type string is mapped to an enum
 * on each read, and that enum decides which ID forms the stable key.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class ChatSearchConversationHit(
    @SerializedName("conversation_type") val conversationTypeRaw: String = ChatSearchConversationType.PRIVATE.rawValue,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("session_id") val sessionId: Long = 0L,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("team_id") val teamId: Long = 0L,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("peer_id") val peerId: Long = 0L,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("last_message") val lastMessage: String = "",
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("last_message_time") val lastMessageTime: Long = 0L,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("member_count") val memberCount: Int? = null
) {
    /**
     * Recomputed on every access; a missing or unrecognized type string falls back to PRIVATE
     * through fromRawValue.
     */
    val conversationType: ChatSearchConversationType
        get() = ChatSearchConversationType.fromRawValue(conversationTypeRaw)

    val stableId: String
        get() = when (conversationType) {
            // Private chats prefer sessionId and fall back to peerId when sessionId is 0 or
            // negative, e.g. session 0 and peer 9 give "conversation_private_9".
            ChatSearchConversationType.PRIVATE -> "conversation_private_${if (sessionId > 0L) sessionId else peerId}"
            // Groups prefer teamId and use sessionId when teamId is not positive.
            ChatSearchConversationType.GROUP -> "conversation_group_${if (teamId > 0L) teamId else sessionId}"
        }
}
