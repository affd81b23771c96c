/*
 * Carries the JSON reply to a verify request: a success flag, a message and the verified order if
 * one is present.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * With no keys present, success stays false and order stays null, so an empty reply reads as a
 * failure with no order.
 */
data class ActiveJoinVerifyResponse(
    @SerializedName("success") @JsonAdapter(FlexibleBooleanAdapter::class) val success: Boolean = false,
    @SerializedName("message") @JsonAdapter(FlexibleStringAdapter::class) val message: String = "",
    @SerializedName("order") val order: ActiveJoinUseCodeOrder? = null
)
