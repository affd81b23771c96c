/*
 * Gson model for one trip-plan version record; each scalar field goes through the flexible adapter
 * named on it, while editor uses ordinary Gson mapping.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and keys absent from the
 * JSON keep 0 or null.
 */
data class TripPlanVersionSummary(
    @SerializedName("id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val id: Long = 0,
    @SerializedName("plan_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val planId: Long = 0,
    @SerializedName("editor_uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val editorUid: Long = 0,
    @SerializedName("summary")
    @JsonAdapter(FlexibleStringAdapter::class)
    val summary: String? = null,
    @SerializedName("created_at")
    @JsonAdapter(FlexibleIntAdapter::class)
    val createdAt: Int? = null,
    @SerializedName("editor")
    val editor: TripPlanUser? = null
)
