/*
 * Maps raw display-type strings to entries that carry a title.
 */
package com.dalrorel.ty.ui.profile

internal enum class CustomContentModuleDisplayType(
    val rawValue: String,
    val title: String,
) {
    TEXT("text", "文字"),
    IMAGE("image", "图片"),
    MIXED("mixed", "图文"),
    DETAIL("detail", "详情跳转"),
    ;

    companion object {
        /**
         * Any unmatched string yields MIXED instead of throwing.
         */
        fun from(raw: String): CustomContentModuleDisplayType = entries.firstOrNull { it.rawValue == raw } ?: MIXED
    }
}
