package com.dalrorel.ty.data.api

/** 草稿最小数据结构 */
data class DraftData(
    val id: Long = 0L,
    val content: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
    val contentType: ContentType = ContentType.POST,
    val topics: List<String> = emptyList(),
    val location: PublishLocation? = null,
    val privacy: Privacy = Privacy.PUBLIC,
    val createdAt: Long = System.currentTimeMillis()
)
