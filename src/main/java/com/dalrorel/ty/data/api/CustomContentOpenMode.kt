/*
 * Names the ways a content item can be opened, each with a wire value and a Chinese label.
 */
package com.dalrorel.ty.data.api

enum class CustomContentOpenMode(
    val rawValue: String,
    val title: String,
) {
    DIRECT("direct", "应用页面"),
    DETAIL("detail", "自定义详情"),
    LINK("link", "App内网页"),
    BROWSER("browser", "浏览器打开"),
    APP("app", "外部 App");

    companion object {
        /**
         * Exact, case-sensitive match on rawValue; null or unmatched input gives DIRECT.
         */
        fun fromRaw(value: String?): CustomContentOpenMode =
            entries.firstOrNull { it.rawValue == value } ?: DIRECT
    }
}
