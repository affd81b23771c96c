package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 邀请的好友
 */
data class InviteFriend(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("tuid")
    val tuid: Long? = null,
    @SerializedName("uname")
    val uname: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("tyid")
    val tyid: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("istla")
    val istla: Int? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("atime")
    val atime: String? = null
)
