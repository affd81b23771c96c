/*
 * Holds one page of edit-permission requests decoded by Gson; flexible adapters read the count,
 * paging and has_more fields.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * All parameters have defaults, so Gson can use the no-arg constructor and absent keys keep these
 * values.
 */
data class TripPlanEditRequestListResponse(
    @SerializedName("list")
    val list: List<TripPlanEditRequestItem> = emptyList(),
    @SerializedName("total")
    @JsonAdapter(FlexibleIntAdapter::class)
    val total: Int = 0,
    @SerializedName("page")
    @JsonAdapter(FlexibleIntAdapter::class)
    val page: Int = 1,
    @SerializedName("size")
    @JsonAdapter(FlexibleIntAdapter::class)
    val size: Int = 20,
    @SerializedName("has_more")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val hasMore: Boolean = false,
)
