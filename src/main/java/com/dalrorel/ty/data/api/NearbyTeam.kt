package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 附近组队
 */
data class NearbyTeam(
    @SerializedName("id")
    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    val id: Int,

    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("uid")
    val uid: Long,

    @SerializedName("uname")
    val uname: String,

    @SerializedName("avatar")
    val avatar: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: String? = null,

    // 坐标和距离
    @com.google.gson.annotations.JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("latitude")
    val latitude: Double,

    @com.google.gson.annotations.JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("longitude")
    val longitude: Double,

    @com.google.gson.annotations.JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("distance")
    val distance: Double,  // 距离

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("notify_radius")
    val notifyRadius: Int,  // 通知半径

    // 时间信息
    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("mtime")
    val mtime: Int,  // 修改时间

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("atime")
    val atime: Int,

    // 状态信息
    @SerializedName("status")
    val status: String,

    @SerializedName("chat_status")
    val chatStatus: String? = null,

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("is_vip")
    val isVip: Int? = null,  // 车队是否VIP

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("istla")
    val istla: Int? = null,

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("is_company")
    val isCompany: Int? = null,  // 是否企业

    @SerializedName("user_response")
    val userResponse: String? = null,  // 用户响应状态

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("is_pinned")
    val isPinned: Int? = null,  // 是否置顶

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("pinned_at")
    val pinnedAt: Int? = null,  // 置顶时间

    @com.google.gson.annotations.JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("member_count")
    val memberCount: Int? = null,  // 车队成员数

    @com.google.gson.annotations.JsonAdapter(FlexibleAvatarListAdapter::class)
    @SerializedName("members")
    val members: List<String>? = null  // 队员头像URL列表
) {
    /**
     * 格式化显示距离
     */
    fun getDisplayDistance(): String = formatDistance(distance)
}
