/*
 * Describes one user in a nearby-users response, which Gson builds from the JSON keys named in
 * each SerializedName. Several number and text fields are read through custom JsonAdapter classes
 * instead of Gson's default conversion. The user's posts arrive as a nested list of
 * NearbyUserPost. displayDistance turns distance into display text each time it is read.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Only id, uname and avatar have no defaults, so Kotlin callers must always pass them. The
 * generated equals, hashCode and copy cover exactly these constructor properties.
 */
data class NearbyUser(
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val id: Long,
    @SerializedName("distance") @JsonAdapter(FlexibleDoubleAdapter::class) val distance: Double = 0.0,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("intro") val intro: String? = null,
    @SerializedName("sex") @JsonAdapter(FlexibleStringAdapter::class) val sex: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("tyid") val tyid: String? = null,
    @SerializedName("tags") val tags: List<String>? = null,
    @SerializedName("height") @JsonAdapter(FlexibleStringAdapter::class) val height: String? = null,
    @SerializedName("profession") val profession: String? = null,
    @SerializedName("istla") @JsonAdapter(FlexibleIntAdapter::class) val istla: Int? = null,
    @SerializedName("is_company") @JsonAdapter(FlexibleIntAdapter::class) val isCompany: Int? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("age") @JsonAdapter(FlexibleIntAdapter::class) val age: Int? = null,
    @SerializedName("zodiac") val zodiac: String? = null,
    @SerializedName("latitude") @JsonAdapter(FlexibleDoubleAdapter::class) val latitude: Double? = null,
    @SerializedName("longitude") @JsonAdapter(FlexibleDoubleAdapter::class) val longitude: Double? = null,
    @SerializedName("posts") val posts: List<NearbyUserPost>? = null
) {
    /**
     * This property has no backing field, so formatDistance runs on every read. Gson never writes
     * it, and it plays no part in equals or toString.
     */
    val displayDistance: String get() = formatDistance(distance)
}
