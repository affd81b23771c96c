/*
 * Gson model for the comment nested in a NotificationItem; cid and uid are read through
 * FlexibleLongAdapter, content has no default, and uname and avatar may be absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class NotificationCommentInfo(
    @SerializedName("cid") @JsonAdapter(FlexibleLongAdapter::class) val cid: Long = 0,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("content") val content: String,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
