package com.dalrorel.ty.viewmodel

/**
 * Says which of the three image slots an image belongs to.
 */
enum class ImageTarget {
    MAIN,      // 主图
    GALLERY,   // 第二图（gallery）
    DETAIL     // 第三图（detail）
}
