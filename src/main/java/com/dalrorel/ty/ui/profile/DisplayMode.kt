/*
 * Three display modes, each mapped to a short Chinese label by description().
 */
package com.dalrorel.ty.ui.profile

/**
 * 展示模式。
 */
enum class DisplayMode {
    IMAGE_ONLY,
    TITLE_ONLY,
    FULL_CONTENT,
    ;

    fun description(): String =
        when (this) {
            IMAGE_ONLY -> "纯图片"
            TITLE_ONLY -> "文字"

            FULL_CONTENT -> "完整"
        }
}
