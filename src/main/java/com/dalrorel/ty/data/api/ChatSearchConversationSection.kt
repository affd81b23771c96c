/*
 * Gson model of one conversation section of search results, holding hits with a separately
 * reported total.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ChatSearchConversationSection(
    @SerializedName("items") val items: List<ChatSearchConversationHit> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
