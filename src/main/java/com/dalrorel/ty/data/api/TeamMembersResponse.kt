/*
 * Gson model of a team as returned with its members: the creator and each entry of the member list
 * are parsed as TeamMember.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * A top-level uid and uname sit beside the nested creator object.
 */
data class TeamMembersResponse(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("creator") val creator: TeamMember,
    @SerializedName("members") val members: List<TeamMember>
)
