/*
 * Carries the outcome of an invite action: a result flag parsed by FlexibleBooleanAdapter, which
 * defaults to false when absent, plus a message.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

data class InviteActionResponse(
    @field:SerializedName("result") @field:JsonAdapter(FlexibleBooleanAdapter::class) val result: Boolean = false,
    @field:SerializedName("message") val message: String = "",
)
