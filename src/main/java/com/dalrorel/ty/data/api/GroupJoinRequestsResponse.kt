package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

// MARK: - Group API Models

/**
 * 群组加入请求列表响应
 */
data class GroupJoinRequestsResponse(
    @SerializedName("pending")
    val pending: List<JoinRequest> = emptyList(),
    @SerializedName("processed")
    val processed: List<JoinRequest> = emptyList()
)
