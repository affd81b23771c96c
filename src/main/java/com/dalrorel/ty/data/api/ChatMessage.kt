/*
 * Plain holder for one chat message with string ID and type.
 */
package com.dalrorel.ty.data.api

data class ChatMessage(
    val messageId: String,
    val senderId: Int,
    val content: String,
    val type: String,
    val timestamp: Long
)
