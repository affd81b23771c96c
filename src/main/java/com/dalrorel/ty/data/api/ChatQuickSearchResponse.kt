/*
 * Gson-mapped result of a chat quick search, grouping matched messages, conversations and contacts
 * for one keyword.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can leave absent keys at their empty sections rather than
 * null.
 */
data class ChatQuickSearchResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("keyword") val keyword: String = "",
    @SerializedName("messages") val messages: ChatSearchMessageSection = ChatSearchMessageSection(),
    @SerializedName("conversations") val conversations: ChatSearchConversationSection = ChatSearchConversationSection(),
    @SerializedName("contacts") val contacts: ChatSearchContactSection = ChatSearchContactSection(),
    @SerializedName("message") val message: String? = null
)
