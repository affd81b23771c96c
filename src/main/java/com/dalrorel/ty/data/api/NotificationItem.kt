/*
 * Gson model for one notification entry. Integer fields go through FlexibleIntAdapter and long IDs
 * through FlexibleLongAdapter rather than Gson's built-in number handling. The nested post, likes,
 * aites, aites2 and comment objects are separate models that stay null when the JSON omits them.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * nid is the only parameter without a default, so code building an item must supply it while every
 * other field can be left out.
 */
data class NotificationItem(
    @SerializedName("nid") @JsonAdapter(FlexibleLongAdapter::class) val nid: Long,
    @SerializedName("content") val content: String? = null,
    @SerializedName("action") @JsonAdapter(FlexibleIntAdapter::class) val action: Int = 0,
    @SerializedName("sender") @JsonAdapter(FlexibleLongAdapter::class) val sender: Long = 0, // 发送者UID
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("atime") val atime: String? = null,
    @SerializedName("isread") @JsonAdapter(FlexibleIntAdapter::class) val isread: Int = 0,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("isfollow") @JsonAdapter(FlexibleIntAdapter::class) val isfollow: Int? = null,
    @SerializedName("post") val post: NotificationPostInfo? = null,
    @SerializedName("likes") val likes: List<NotificationLikeInfo>? = null,
    @SerializedName("aites") val aites: List<NotificationAiteInfo>? = null,
    @SerializedName("aites2") val aites2: List<NotificationAiteInfo>? = null,
    @SerializedName("comment") val comment: NotificationCommentInfo? = null
)
