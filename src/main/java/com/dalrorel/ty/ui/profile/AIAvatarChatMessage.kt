/*
 * Holds one chat message: its id, its text, and whether the user sent it.
 */
package com.dalrorel.ty.ui.profile

internal data class AIAvatarChatMessage(
    val id: String,
    val content: String,
    val isUser: Boolean
)
