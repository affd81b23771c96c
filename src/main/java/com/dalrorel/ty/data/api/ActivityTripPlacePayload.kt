/*
 * Gson model for one place in a trip plan; the flexible adapters decode name and day, and each
 * stays null when its key is absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

data class ActivityTripPlacePayload(
    @SerializedName("name")
    @JsonAdapter(FlexibleStringAdapter::class)
    val name: String? = null,
    @SerializedName("day")
    @JsonAdapter(FlexibleIntAdapter::class)
    val day: Int? = null,
)
