/*
 * Holds a video's compressed local copy, uploaded URL, processing status, error and dimensions.
 */
package com.dalrorel.ty.data.api

import android.net.Uri

data class ProcessedVideoInfo(
    val compressedVideoUri: Uri,
    val uploadedVideoUrl: String,
    val isProcessed: Boolean = true,
    val processingError: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Long = 0,
)
