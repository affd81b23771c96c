/*
 * Holds the author profile nested in a trip plan. Each field is bound to its JSON key and read
 * through a lenient adapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter
import com.dalrorel.ty.utils.MediaUrlHelper

data class TripPlanUser(
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long = 0L,
    @SerializedName("uname")
    @JsonAdapter(FlexibleStringAdapter::class)
    val uname: String? = null,
    @SerializedName("avatar")
    @JsonAdapter(FlexibleStringAdapter::class)
    val avatar: String? = null,
    @SerializedName("tyid")
    @JsonAdapter(FlexibleStringAdapter::class)
    val tyid: String? = null,
    @SerializedName("intro")
    @JsonAdapter(FlexibleStringAdapter::class)
    val intro: String? = null
) {
    /**
     * The avatar is resolved against the media base URL on every read, with null treated as empty.
     * It is not a constructor field, so equals and copy ignore it.
     */
    val resolvedAvatar: String
        get() = MediaUrlHelper.toAbsoluteUrl(avatar.orEmpty(), baseUrl = "https://media.tripapp.example")
}
