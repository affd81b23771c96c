/*
 * Result of a team action; when Gson reads it, TeamResponseAdapter builds the object instead of
 * the field annotations.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(TeamResponseAdapter::class)
data class TeamResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("needs_approval") val needsApproval: Boolean? = null
)
