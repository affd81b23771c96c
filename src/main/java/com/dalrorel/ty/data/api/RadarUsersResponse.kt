/*
 * Wraps the NearbyUser entries read from the "users" JSON key, defaulting to an empty list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class RadarUsersResponse(
    @SerializedName("users") val users: List<NearbyUser> = emptyList()
)
