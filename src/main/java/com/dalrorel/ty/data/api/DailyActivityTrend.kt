/*
 * Holds one date string and its count, read from JSON by Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class DailyActivityTrend(
    @SerializedName("date")
    val date: String,
    @SerializedName("count")
    val count: Int
)
