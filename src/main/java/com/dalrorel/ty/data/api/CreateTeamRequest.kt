/*
 * Holds a team-creation payload that Gson writes as JSON with snake_case keys.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Callers must give title, description and coordinates; the other three default to 10, 24 and
 * false.
 */
data class CreateTeamRequest(
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("notify_radius") val notifyRadius: Int = 10,
    @SerializedName("expires_in") val expiresIn: Int = 24,
    @SerializedName("push_notify") val pushNotify: Boolean = false
)
