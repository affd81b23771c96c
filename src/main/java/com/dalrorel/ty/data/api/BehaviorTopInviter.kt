/*
 * Holds per-inviter totals that Gson reads from snake_case JSON keys; if the uname key is missing,
 * uname is null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class BehaviorTopInviter(
    @SerializedName("inviter_uid")
    val inviterUid: Int,
    @SerializedName("total_invitees")
    val totalInvitees: Int,
    @SerializedName("total_value")
    val totalValue: Double,
    @SerializedName("uname")
    val uname: String? = null
)
