package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 報名 code 兌換／查詢回傳 */
data class ActiveJoinUseCodeInfo(
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("code")
    val code: String = "",
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("qrcode_url")
    val qrcodeUrl: String = "",
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("status")
    val status: Int = -1,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("expire_time")
    val expireTime: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("use_time")
    val useTime: Int = 0,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("verify_uid")
    val verifyUid: Long = 0,
    @SerializedName("order")
    val order: ActiveJoinUseCodeOrder? = null
)
