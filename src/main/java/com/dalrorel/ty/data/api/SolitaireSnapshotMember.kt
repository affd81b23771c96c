/*
 * Keeps only a member's name and content for use inside a SolitaireSnapshot.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SolitaireSnapshotMember(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("content")
    val content: String = ""
)
