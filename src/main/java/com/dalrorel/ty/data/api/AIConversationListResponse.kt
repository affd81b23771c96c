package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** AI 对话列表 */
data class AIConversationListResponse(
    @SerializedName("conversations") val conversations: List<AIConversation> = emptyList()
)

/** AI 对话列表项 */
data class AIConversation(
    @SerializedName("conversation_id") val conversationId: String = "",
    @SerializedName("ai_avatar_id") @JsonAdapter(FlexibleIntAdapter::class) val aiAvatarId: Int? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
