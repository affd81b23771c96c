/*
 * An immutable notification, given a random id, a 3000 default duration and an optional tap
 * action.
 */
package com.dalrorel.ty.utils

import java.util.UUID

data class NotificationItem(
    val id: String = UUID.randomUUID().toString(),
    val type: NotificationType,
    val title: String,
    val message: String? = null,
    val duration: Long = 3000,
    val showProgress: Boolean = false,
    val onTap: (() -> Unit)? = null
)
