package com.dalrorel.ty.data.api

/**
 * 图片项（图片地址）
 */
data class ImageItem(
    val src: String
)
