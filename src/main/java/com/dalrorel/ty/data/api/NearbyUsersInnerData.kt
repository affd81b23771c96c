/*
 * Holds the users array nested inside NearbyUsersDetailedResponse's data object.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class NearbyUsersInnerData(
    @SerializedName("users") val users: List<NearbyUser> = emptyList()
)
