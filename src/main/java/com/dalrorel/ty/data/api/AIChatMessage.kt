/*
 * Gson model of one AI chat message, with a derived flag for which side sent it.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** AI 对话中的一条消息，role 为 user 或 assistant */
data class AIChatMessage(
    @SerializedName("id") val id: String? = null,
    @SerializedName("role") val role: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("timestamp") val timestamp: String? = null
) {
    /**
     * Exact, case-sensitive match, so any other role, including the empty default, counts as
     * incoming.
     */
    val isOutgoing: Boolean
        get() = role == "user"
}
