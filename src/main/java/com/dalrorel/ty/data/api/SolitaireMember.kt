/*
 * Holds one member entry of a solitaire record, as nested in SolitaireDetail.members.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * uid is a Long read through FlexibleLongAdapter and id goes through FlexibleIntAdapter; uname and
 * avatar may be null, while name and content default to empty strings.
 */
data class SolitaireMember(
    @SerializedName("id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int = 0,
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long = 0,
    @SerializedName("uname")
    val uname: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("content")
    val content: String = ""
)
