/*
 * Maps one review's JSON object through Gson, nesting its media entries as a list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is required when built in code; gpid and gname may be null, and the rest default to zero
 * or empty.
 */
data class GroupBuyProductReview(
    @SerializedName("id") val id: Int,
    @SerializedName("gpid") val gpid: Int? = null,
    @SerializedName("gname") val gname: String? = null,
    @SerializedName("rating") val rating: Int = 0,
    @SerializedName("content") val content: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("avatar") val avatar: String = "",
    @SerializedName("time") val time: String = "",
    @SerializedName("media") val media: List<GroupBuyReviewMedia> = emptyList()
)
