package com.dalrorel.ty.data.api

/**
 * 图源解析单个结果
 */
data class XHSCaptureSourceItem(
    val url: String = "",
    val resolved_url: String = "",
    val recovered_note_url: String = "",
    val final_url: String = "",
    val host: String = "",
    val title: String = "",
    val description: String = "",
    val text_excerpt: String = "",
    val images: List<String> = emptyList(),
    val selected_source: String = "",
    val structured_images_count: Int = 0,
    val fallback_images_count: Int = 0,
    val selected_images_count: Int = 0,
    val uploaded_images_count: Int = 0,
    val html_has_swiper_slide: Boolean = false,
    val html_has_sns_webpic: Boolean = false,
    val html_has_xhscdn: Boolean = false,
    val http_code: Int = 0,
    val status: String = "",
    val error: String? = null
)
