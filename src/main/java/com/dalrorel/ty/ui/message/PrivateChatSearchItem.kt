/*
 * Carries one private-chat search result; only the avatar may be null.
 */
package com.dalrorel.ty.ui.message

private data class PrivateChatSearchItem(
    val id: Long,
    val content: String,
    val atime: Long,
    val senderName: String,
    val avatar: String?
)
