/*
 * Gson model of per-category notification tallies plus counts; each field defaults to 0, so absent
 * keys read as 0.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class NotifyCounts(
    @SerializedName("follows") val follows: Int = 0,
    @SerializedName("likes") val likes: Int = 0,
    @SerializedName("aites") val aites: Int = 0,
    @SerializedName("comments") val comments: Int = 0,
    @SerializedName("trip_requests") val tripRequests: Int = 0,
    @SerializedName("counts") val counts: Int = 0
)
