/*
 * Gson model for a reply listing nearby users under active_users.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class NearbyUsersResponse(
    @SerializedName("active_users") val activeUsers: List<NearbyUser> = emptyList()
)
