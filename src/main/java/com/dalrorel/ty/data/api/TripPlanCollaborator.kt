/*
 * Holds one trip plan collaborator parsed by Gson: uid goes through FlexibleLongAdapter, and
 * missing fields keep their defaults, so an absent role reads as editor.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class TripPlanCollaborator(
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long = 0,
    @SerializedName("uname")
    val uname: String = "",
    @SerializedName("avatar")
    val avatar: String = "",
    @SerializedName("tyid")
    val tyid: String = "",
    @SerializedName("intro")
    val intro: String = "",
    @SerializedName("role")
    val role: String = "editor",
    @SerializedName("joined_at")
    val joinedAt: Long = 0,
) {
    /**
     * Case and surrounding whitespace are ignored, so " Owner " counts as owner.
     */
    fun isOwner(): Boolean = role.trim().lowercase(Locale.ROOT) == "owner"
}
