/*
 * Carries one status string decoded by Gson; it reads "none" when the status key is absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

data class TripPlanEditRequestStatusResponse(
    @SerializedName("status")
    @JsonAdapter(FlexibleStringAdapter::class)
    val status: String = "none",
)
