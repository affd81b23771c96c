/*
 * Gson-mapped collaboration state of a trip plan: the caller's ownership, edit right and role, the
 * member cap, the active member count and a preview of collaborators, each with a declared
 * default.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TripPlanCollaborationSummary(
    @SerializedName("is_owner") val isOwner: Boolean = false,
    @SerializedName("can_edit") val canEdit: Boolean = false,
    @SerializedName("role") val role: String = "",
    @SerializedName("max_members") val maxMembers: Int = 10,
    @SerializedName("active_member_count") val activeMemberCount: Int = 0,
    @SerializedName("members_preview") val membersPreview: List<TripPlanCollaborator> = emptyList(),
)
