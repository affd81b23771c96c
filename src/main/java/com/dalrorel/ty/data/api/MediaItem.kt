package com.dalrorel.ty.data.api

import android.net.Uri

/**
 * 发布用的本地或远程媒体（图片/视频）；id 默认取 uri 或 url
 */
data class MediaItem(
    val uri: Uri? = null,
    val url: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val isVideo: Boolean = false,
    val id: String = uri?.toString() ?: url.orEmpty()
)
