/*
 * Gson reads the delete result's success flag through FlexibleBooleanAdapter, and the flag stays
 * null when absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

data class TripPlanDeleteResponse(
    @SerializedName("success")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val success: Boolean? = null,
)
