package com.dalrorel.ty.data.api

/** 帖子编辑态数据 */
data class PostEditInfo(
    val postId: Long,
    val content: String = "",
    val topics: List<String> = emptyList(),
    val location: PublishLocation? = null,
    val privacy: Privacy = Privacy.PUBLIC
)
