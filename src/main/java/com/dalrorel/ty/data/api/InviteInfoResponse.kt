package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 我的邀请信息响应
 */
data class InviteInfoResponse(
    @SerializedName("user")
    val user: InviteUserInfo,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("inviteCount")
    val inviteCount: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("inviteCountWait")
    val inviteCountWait: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("verifiedCount")
    val verifiedCount: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("luckys")
    val luckys: Int? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("hasClaimedGift")
    val hasClaimedGift: Boolean? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("couponUsed")
    val couponUsed: Boolean? = null,
    @SerializedName("rewardConfig")
    val rewardConfig: InviteRewardConfig? = null
)
