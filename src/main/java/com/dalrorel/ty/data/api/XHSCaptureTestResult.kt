package com.dalrorel.ty.data.api

/**
 * 小红书采集测试结果
 */
data class XHSCaptureTestResult(
    val recognized: Boolean = false,
    val source_count: Int = 0,
    val sources: List<XHSCaptureSourceItem> = emptyList(),
    val all_images: List<String> = emptyList(),
    val all_text: String = "",
    val message: String? = null
)
