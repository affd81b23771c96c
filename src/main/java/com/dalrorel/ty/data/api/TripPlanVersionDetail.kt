/*
 * Gson model of one stored plan version. The flexible adapters tolerate loosely typed id, summary
 * and timestamp fields. toTripPlanDetail merges the plan snapshot with the version's place items
 * into a TripPlanDetail.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

data class TripPlanVersionDetail(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long = 0,
    @SerializedName("plan_id") @JsonAdapter(FlexibleLongAdapter::class) val planId: Long = 0,
    @SerializedName("summary") @JsonAdapter(FlexibleStringAdapter::class) val summary: String? = null,
    @SerializedName("created_at") @JsonAdapter(FlexibleIntAdapter::class) val createdAt: Int? = null,
    @SerializedName("plan") val plan: TripPlanVersionPlanSnapshot? = null,
    @SerializedName("items") val items: List<TripPlanPlaceItem> = emptyList()
) {
    fun toTripPlanDetail(): TripPlanDetail {
        // A missing snapshot falls back to a default TripPlanVersionPlanSnapshot, so a detail is
        // still built from the items alone.
        return (plan ?: TripPlanVersionPlanSnapshot()).toTripPlanDetail(items)
    }
}
