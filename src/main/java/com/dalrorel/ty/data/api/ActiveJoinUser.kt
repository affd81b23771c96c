/*
 * Describes one user decoded from JSON, with uid as a Long and uname and avatar as optional
 * strings.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Defaults let Gson build it empty, so absent names or avatars stay null.
 */
data class ActiveJoinUser(
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("uname") @JsonAdapter(FlexibleStringAdapter::class) val uname: String? = null,
    @SerializedName("avatar") @JsonAdapter(FlexibleStringAdapter::class) val avatar: String? = null
)
