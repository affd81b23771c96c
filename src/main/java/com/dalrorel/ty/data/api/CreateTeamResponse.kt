/*
 * Holds the reply to a team creation, which Gson reads from JSON.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * FlexibleIntAdapter parses id and atime, rather than Gson's default int handling.
 */
data class CreateTeamResponse(
    @SerializedName("id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("atime")
    @JsonAdapter(FlexibleIntAdapter::class)
    val atime: Int
)
