package com.dalrorel.ty.push

/**
 * A route to open, with the account the push was sent to (null when the push names none).
 */
data class PushOpenRequest(
    val route: PushRoute,
    val targetAccountUid: Long? = null
)
