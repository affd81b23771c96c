/*
 * Holds the team_id of a group invitation, which is null when the key is absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class GroupInvitationResponse(
    @SerializedName("team_id")
    val teamId: Long? = null
)
