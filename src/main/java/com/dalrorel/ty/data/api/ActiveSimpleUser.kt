/*
 * Gson model of a brief user record: uid is read through FlexibleLongAdapter and the four text
 * fields through FlexibleStringAdapter. Every field is nullable with a null default, so absent
 * keys stay null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

data class ActiveSimpleUser(
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long? = null,
    @SerializedName("uname") @JsonAdapter(FlexibleStringAdapter::class) val uname: String? = null,
    @SerializedName("avatar") @JsonAdapter(FlexibleStringAdapter::class) val avatar: String? = null,
    @SerializedName("tyid") @JsonAdapter(FlexibleStringAdapter::class) val tyid: String? = null,
    @SerializedName("intro") @JsonAdapter(FlexibleStringAdapter::class) val intro: String? = null
)
