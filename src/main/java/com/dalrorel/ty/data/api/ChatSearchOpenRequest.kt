/*
 * Describes what to open from a search result; the session, team and message ids may stay null.
 */
package com.dalrorel.ty.data.api

data class ChatSearchOpenRequest(
    val conversationType: ChatSearchConversationType,
    val sessionId: Long? = null,
    val teamId: Long? = null,
    val messageId: Long? = null,
    val keyword: String,
    val source: ChatSearchSource
)
