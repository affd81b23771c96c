/*
 * Immutable snapshot of the publish overlay: the message text, a progress value, and the status
 * that selects the overlay's icon.
 */
package com.dalrorel.ty.utils

data class PublishOverlayState(
    val message: String,
    val progress: Int,
    val status: PublishOverlayStatus
)
