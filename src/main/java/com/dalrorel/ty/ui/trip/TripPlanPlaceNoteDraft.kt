package com.dalrorel.ty.ui.trip

/**
 * 单个地点的笔记草稿：笔记文本、起止时间与图片 URL 列表。
 */
data class TripPlanPlaceNoteDraft(
    val noteText: String,
    /** 开始时间。 */
    val startTime: String,
    /** 结束时间。 */
    val endTime: String,
    /** 图片 URL 列表。 */
    val images: List<String>,
)
