package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 批量标记帖子已浏览 */
data class MarkPostsViewedRequest(
    @SerializedName("post_ids") val postIds: List<String>
)
