/*
 * Holds one page of trip-plan summaries with the server's paging fields, read leniently as ints
 * and booleans.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Absent paging fields stay null and are not clamped, so callers must pick their own defaults.
 */
data class TripPlanListResponse(
    @SerializedName("list") val list: List<TripPlanSummary> = emptyList(),
    @SerializedName("total") @JsonAdapter(FlexibleIntAdapter::class) val total: Int? = null,
    @SerializedName("page") @JsonAdapter(FlexibleIntAdapter::class) val page: Int? = null,
    @SerializedName("size") @JsonAdapter(FlexibleIntAdapter::class) val size: Int? = null,
    @SerializedName("has_more") @JsonAdapter(FlexibleBooleanAdapter::class) val hasMore: Boolean? = null
)
