/*
 * Read-sync target; each id is optional and defaults to null.
 */
package com.dalrorel.ty.data

data class ChatReadEvent(
    val sessionId: Long? = null,
    val toUid: Long? = null,
    val teamId: Long? = null
)
