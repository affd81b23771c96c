/*
 * Pairs an icon resource id with text for one notification target.
 */
package com.dalrorel.ty.ui.message

internal data class NotificationTarget(
    val iconRes: Int,
    val text: String,
)
