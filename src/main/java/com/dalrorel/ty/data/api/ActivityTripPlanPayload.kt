/*
 * Gson model for a whole trip plan, with a day count read from either the camel-case or the
 * snake-case key, plus its places.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class ActivityTripPlanPayload(
    @SerializedName(value = "scheduleDayCount", alternate = ["schedule_day_count"])
    @JsonAdapter(FlexibleIntAdapter::class)
    val scheduleDayCount: Int? = null,
    @SerializedName("places")
    val places: List<ActivityTripPlacePayload> = emptyList(),
)
