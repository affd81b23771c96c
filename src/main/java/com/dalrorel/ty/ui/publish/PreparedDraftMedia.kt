/*
 * Carries a draft's uploaded URLs, duration, dimensions and video-upload failure flag.
 */
package com.dalrorel.ty.ui.publish

private data class PreparedDraftMedia(
    val uploadedVideoUrl: String?,
    val uploadedCoverUrl: String?,
    val duration: Long,
    val width: Int,
    val height: Int,
    val videoUploadFailed: Boolean
)
