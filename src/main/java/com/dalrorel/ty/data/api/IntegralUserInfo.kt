/*
 * Describes a user's balance figures and profile strings decoded by Gson. The uid is read via
 * FlexibleLongAdapter and the three Int fields via FlexibleIntAdapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Unlike the other fields, uid is non-null and falls back to 0 when omitted, so 0 and a missing id
 * look the same.
 */
data class IntegralUserInfo(
    @field:SerializedName("uid") @field:JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @field:SerializedName("balance") @field:JsonAdapter(FlexibleIntAdapter::class) val balance: Int? = null,
    @field:SerializedName("freeze") @field:JsonAdapter(FlexibleIntAdapter::class) val freeze: Int? = null,
    @field:SerializedName("uname") val uname: String? = null,
    @field:SerializedName("avatar") val avatar: String? = null,
    @field:SerializedName("istla") @field:JsonAdapter(FlexibleIntAdapter::class) val istla: Int? = null,
    @field:SerializedName("tyid") val tyid: String? = null,
)
