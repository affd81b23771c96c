package com.dalrorel.ty.utils

object AvatarUrlHelper {
    private const val DEFAULT_SIZE_PX = 200
    private val PROCESS_MARKERS = listOf("imageView2", "imageMogr2", "x-oss-process", "vframe")

    fun optimized(raw: String?, sizePx: Int = DEFAULT_SIZE_PX, baseUrl: String = "https://appimg.example"): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return ""
        if (value.startsWith("content://") || value.startsWith("file://")) return value
        val absolute = MediaUrlHelper.toAbsoluteUrl(value, baseUrl, "https://appimg.example")
        if (PROCESS_MARKERS.any { marker -> absolute.contains(marker, ignoreCase = true) }) {
            return absolute
        }
        // The width is clamped to 40..1024, so 2000 becomes 1024 and 10 becomes 40.
        val targetSize = sizePx.coerceIn(40, 1024)
        val separator = if (absolute.contains("?")) "&" else "?"
        return "$absolute${separator}imageView2/2/w/$targetSize"
    }
}
