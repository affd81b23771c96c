package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

// ─── 编辑权限申请 ────────────

data class TripPlanEditRequestItem(
    @SerializedName("id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val id: Long = 0,
    @SerializedName("plan_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val planId: Long = 0,
    @SerializedName("owner_uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val ownerUid: Long = 0,
    @SerializedName("status")
    @JsonAdapter(FlexibleStringAdapter::class)
    val status: String = "pending",
    @SerializedName("created_at")
    @JsonAdapter(FlexibleIntAdapter::class)
    val createdAt: Int = 0,
    @SerializedName("updated_at")
    @JsonAdapter(FlexibleIntAdapter::class)
    val updatedAt: Int = 0,
    @SerializedName("expires_at")
    @JsonAdapter(FlexibleIntAdapter::class)
    val expiresAt: Int = 0,
    @SerializedName("is_full")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val isFull: Boolean = false,
    @SerializedName("member_count")
    @JsonAdapter(FlexibleLongAdapter::class)
    val memberCount: Long = 0,
    @SerializedName("max_members")
    @JsonAdapter(FlexibleLongAdapter::class)
    val maxMembers: Long = 10,
    @SerializedName("plan")
    val plan: TripPlanInvitePlanCard? = null,
    @SerializedName("requester")
    val requester: TripPlanUser? = null,
)
