/*
 * Holds a topic's detail as parsed from JSON by Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Three properties differ from their JSON keys: content maps to intro, join to joinCount and
 * isaward to taward.
 */
data class TopicDetailResponse(
    @SerializedName("tid") val tid: Long,
    @SerializedName("title") val title: String,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("content") val intro: String? = null,
    @SerializedName("join") val joinCount: Int = 0,
    @SerializedName("isFollow") val isFollow: Int = 0,
    @SerializedName("isaward") val taward: Int = 0,
)
