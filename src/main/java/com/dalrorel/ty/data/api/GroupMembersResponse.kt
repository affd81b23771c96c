package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 群成员列表响应
 */
data class GroupMembersResponse(
    @SerializedName("members")
    val members: List<GroupMember>,
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("has_more")
    val hasMore: Boolean = false
)
