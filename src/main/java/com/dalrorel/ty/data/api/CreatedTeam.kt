/*
 * Represents a team entry read from JSON by Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Keys absent from the JSON leave fields at JVM zero values, which match the declared defaults of
 * null, 0 and false.
 */
data class CreatedTeam(
    @SerializedName("team_id") val teamId: Long,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("member_count") val memberCount: Int = 0,
    @SerializedName("creator_uid") val creatorUid: Long = 0,
    @SerializedName("creator_avatar") val creatorAvatar: String? = null,
    @SerializedName("is_joined") val isJoined: Boolean = false
)
