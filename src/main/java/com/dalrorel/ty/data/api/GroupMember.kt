/*
 * Maps a group member from JSON via Gson; role is the only var, and the getters below read it on
 * each call, so reassigning role changes their results.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 群成员
 */
data class GroupMember(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("role") @JsonAdapter(FlexibleIntAdapter::class) var role: Int,  // 1: 管理员, 2: 群主
    @SerializedName("join_time") val joinTime: String
) {
    val isOwner: Boolean get() = role == 2
    val isAdmin: Boolean get() = role == 1
    /**
     * Any role other than 1 or 2, such as 0, gives an empty label, and both flags above are false.
     */
    val roleText: String get() = when (role) {
        2 -> "群主"
        1 -> "管理员"
        else -> ""
    }
}
