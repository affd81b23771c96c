/*
 * Models one comment or reply on a wrap design, mapped from snake_case JSON keys by Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * FlexibleIntAdapter parses design_id, uid, parent_id and created_at, while id uses Gson's default
 * number handling. parent_id is nullable, like the optional parent_id sent by postComment.
 */
data class WrapComment(
    @SerializedName("id") val id: Int,
    @SerializedName("design_id") @JsonAdapter(FlexibleIntAdapter::class) val designId: Int,
    @SerializedName("uid") @JsonAdapter(FlexibleIntAdapter::class) val uid: Int,
    @SerializedName("content") val content: String,
    @SerializedName("parent_id") @JsonAdapter(FlexibleIntAdapter::class) val parentId: Int? = null,
    @SerializedName("created_at") @JsonAdapter(FlexibleIntAdapter::class) val createdAt: Int = 0,
    @SerializedName("uname") val userName: String = "",
    @SerializedName("avatar") val avatar: String? = null
)
