/*
 * Pairs an optional text with an optional emoji key; both default to null.
 */
package com.dalrorel.ty.ui.message

private data class ChatTextPart(
    val text: String? = null,
    val emojiKey: String? = null
)
