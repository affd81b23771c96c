/*
 * Holds one Gson-parsed join request; adapters read its numeric fields, and two getters turn the
 * status code and follower flag into display text.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class JoinRequest(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long,
    @SerializedName("team_id") @JsonAdapter(FlexibleLongAdapter::class) val teamId: Long,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("status") @JsonAdapter(FlexibleIntAdapter::class) val status: Int, // 0: 待处理, 1: 已同意, 2: 已拒绝
    @SerializedName("request_message") val requestMessage: String? = null,
    @SerializedName("atime") @JsonAdapter(FlexibleLongAdapter::class) val atime: Long,
    @SerializedName("is_follower") val isFollower: Boolean? = null
) {
    /**
     * Only 1 and 2 get their own labels, so 0 and any other code, such as 5, show the pending
     * text.
     */
    val statusText: String get() = when (status) {
        1 -> "已同意"
        2 -> "已拒绝"
        else -> "待处理"
    }
    /**
     * Null and false both give an empty string, so only an explicit true shows the follower label.
     */
    val relationText: String get() = if (isFollower == true) "你的粉丝" else ""
}
