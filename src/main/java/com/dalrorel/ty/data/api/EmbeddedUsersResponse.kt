package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 地图详情响应
 */
data class EmbeddedUsersResponse(
    /** 用户列表 */
    @SerializedName("users") val users: List<EmbeddedMapUser> = emptyList()
)
