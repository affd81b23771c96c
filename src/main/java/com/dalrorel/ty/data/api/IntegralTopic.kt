/*
 * Maps one topic entry from JSON. The topic id and atime are read as Long through
 * FlexibleLongAdapter, isJoin through FlexibleBooleanAdapter, and cnt stays a raw String.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

/**
 * All fields default to null, so callers must handle absent keys.
 */
data class IntegralTopic(
    @field:SerializedName("topic") @field:JsonAdapter(FlexibleLongAdapter::class) val topic: Long? = null,
    @field:SerializedName("tname") val tname: String? = null,
    @field:SerializedName("timgsrc") val timgsrc: String? = null,
    @field:SerializedName("cnt") val cnt: String? = null,
    @field:SerializedName("atime") @field:JsonAdapter(FlexibleLongAdapter::class) val atime: Long? = null,
    @field:SerializedName("isJoin") @field:JsonAdapter(FlexibleBooleanAdapter::class) val isJoin: Boolean? = null,
)
