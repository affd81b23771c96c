/*
 * Holds event_id and timestamp read from JSON; each is null when absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class BehaviorTrackResponse(
    @SerializedName("event_id")
    val eventId: Long? = null,
    @SerializedName("timestamp")
    val timestamp: Long? = null
)
