/*
 * Gson model for a nearby-users reply that pairs a code, read through FlexibleIntAdapter, with a
 * nested data object holding the users.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class NearbyUsersDetailedResponse(
    @SerializedName("code") @JsonAdapter(FlexibleIntAdapter::class) val code: Int? = null,
    @SerializedName("data") val data: NearbyUsersInnerData? = null
)
