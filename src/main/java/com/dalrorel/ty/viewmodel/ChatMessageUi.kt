/*
 * Immutable model for one chat message and the element type that the history cache stores as JSON;
 * optional fields default to null, zero or false.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.api.PatPatMessageData

data class ChatMessageUi(
    val id: String,
    val content: String,
    val msgType: Int,
    val isOutgoing: Boolean,
    val timeSeconds: Long,
    val mediaSrc: String? = null,
    val postId: Long = 0L,
    val prdId: Long = 0L,
    val senderId: Long? = null,
    val senderName: String? = null,
    val senderAvatar: String? = null,
    val isRevoked: Boolean = false,
    val patpat: PatPatMessageData? = null
)
