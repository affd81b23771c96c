/*
 * Holds one piece of a message preview as text or an emoji key; both default to null.
 */
package com.dalrorel.ty.ui.message

data class MessagePreviewPart(
    val text: String? = null,
    val emojiKey: String? = null
)
