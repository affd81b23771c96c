/*
 * Holds one solitaire record decoded from JSON with Gson, binding each property to a snake_case
 * key and nesting its members as SolitaireMember objects.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and keys absent from
 * the JSON keep these defaults; id, teamId and memberCount go through FlexibleIntAdapter, while
 * status does not.
 */
data class SolitaireDetail(
    @SerializedName("id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int = 0,
    @SerializedName("team_id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val teamId: Int = 0,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("description")
    val description: String = "",
    @SerializedName("location")
    val location: String = "",
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("member_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val memberCount: Int = 0,
    @SerializedName("members")
    val members: List<SolitaireMember> = emptyList(),
    @SerializedName("snapshot")
    val snapshot: String? = null
)
