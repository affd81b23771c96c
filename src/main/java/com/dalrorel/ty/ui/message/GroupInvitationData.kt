/*
 * Holds a group invitation read from JSON, binding each Kotlin property to its snake_case key
 * through Gson's SerializedName annotations.
 */
package com.dalrorel.ty.ui.message

import com.google.gson.annotations.SerializedName

/**
 * The status property is a nullable String, not GroupInvitationStatus, so whatever text the
 * payload carries is kept as it is.
 */
internal data class GroupInvitationData(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("invitation_id")
    val invitationId: Long = 0,
    @SerializedName("team_id")
    val teamId: Long = 0,
    @SerializedName("team_name")
    val teamName: String = "",
    @SerializedName("team_avatar")
    val teamAvatar: String? = null,
    @SerializedName("inviter_id")
    val inviterId: Long = 0,
    @SerializedName("inviter_name")
    val inviterName: String = "",
    @SerializedName("custom_message")
    val customMessage: String? = null,
    @SerializedName("expired_at")
    val expiredAt: Long = 0,
    @SerializedName("status")
    val status: String? = null
)
