package com.dalrorel.ty.data.api

import android.net.Uri

/**
 * 发布用的本地或远程媒体（图片/视频）；id 默认取 uri 或 url，duration 与 dateAdded 为毫秒
 */
data class MediaItem(
    val uri: Uri? = null,
    val url: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val isVideo: Boolean = false,
    val id: String = uri?.toString() ?: url.orEmpty(),
    val duration: Long = 0L,
    val mimeType: String = "",
    val size: Long = 0L,
    val dateAdded: Long = 0L
)
