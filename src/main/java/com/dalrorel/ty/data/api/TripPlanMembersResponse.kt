/*
 * Holds the member list of a trip plan as read by Gson, with its plan id, owner uid and optional
 * member limit. Missing ids default to 0, the limit to null and the list to empty.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class TripPlanMembersResponse(
    @SerializedName("plan_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val planId: Long = 0L,
    @SerializedName("owner_uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val ownerUid: Long = 0L,
    @SerializedName("max_members")
    @JsonAdapter(FlexibleIntAdapter::class)
    val maxMembers: Int? = null,
    @SerializedName("list")
    val list: List<TripPlanCollaborator> = emptyList()
)
