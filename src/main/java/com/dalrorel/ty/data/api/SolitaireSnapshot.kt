/*
 * Carries the display fields of SolitaireDetail without any identifiers and lists its members as
 * SolitaireSnapshotMember entries.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * No JsonAdapter is attached here, so member_count and status use Gson's default number parsing.
 */
data class SolitaireSnapshot(
    @SerializedName("title")
    val title: String = "",
    @SerializedName("description")
    val description: String = "",
    @SerializedName("location")
    val location: String = "",
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("member_count")
    val memberCount: Int = 0,
    @SerializedName("members")
    val members: List<SolitaireSnapshotMember> = emptyList()
)
