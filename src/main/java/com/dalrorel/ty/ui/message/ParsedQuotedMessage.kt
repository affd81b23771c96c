/*
 * Holds a quoted message's name, summary, optional message id and reply text.
 */
package com.dalrorel.ty.ui.message

private data class ParsedQuotedMessage(
    val name: String,
    val summary: String,
    val messageId: Long?,
    val replyText: String,
)
