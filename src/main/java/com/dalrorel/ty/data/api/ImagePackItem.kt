package com.dalrorel.ty.data.api

/**
 * 带尺寸的图片项，宽高默认 1080
 */
data class ImagePackItem(
    val src: String,
    val width: Int = 1080,
    val height: Int = 1080
)
