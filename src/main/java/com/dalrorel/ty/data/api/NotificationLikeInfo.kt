/*
 * Gson model of one user in a notification; uid is read through FlexibleLongAdapter, and absent
 * keys stay 0 or null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class NotificationLikeInfo(
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
