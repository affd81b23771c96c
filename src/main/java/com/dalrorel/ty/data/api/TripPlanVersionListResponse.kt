/*
 * Gson model of a plan's version list; absent fields default to plan id 0 and an empty list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class TripPlanVersionListResponse(
    @SerializedName("plan_id") @JsonAdapter(FlexibleLongAdapter::class) val planId: Long = 0,
    @SerializedName("list") val list: List<TripPlanVersionSummary> = emptyList()
)
