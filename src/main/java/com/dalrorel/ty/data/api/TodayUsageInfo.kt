/*
 * Holds today's count, limit and remaining figures, each defaulting to zero.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TodayUsageInfo(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("limit") val limit: Int = 0,
    @SerializedName("remaining") val remaining: Int = 0,
)
