/*
 * Gson model of one team member read from JSON; the join time may be absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TeamMember(
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("joined_at") val joinedAt: Long? = null
)
