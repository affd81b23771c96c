/*
 * Holds the invite response's user object, with uid read through FlexibleLongAdapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * All parameters default, so a missing uid stays 0L.
 */
data class InviteUserInfo(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("uid")
    val uid: Long = 0L,
    @SerializedName("uname")
    val uname: String? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null
)
