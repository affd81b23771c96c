package com.dalrorel.ty.data.api

/**
 * 视频信息项：播放地址、时长和宽高。
 */
data class VideoInfoItem(
    val src: String,
    val duration: String = "0",
    val width: Int = 1080,
    val height: Int = 1920
)
