/*
 * Describes the plan shown on an invite card, with an optional owning user. Raw counts stay
 * nullable, and getters turn them into display values that never go below their floors.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.utils.MediaUrlHelper
import kotlin.math.max

data class TripPlanInvitePlanCard(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long = 0L,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0L,
    @SerializedName("title") val title: String = "新行程",
    @SerializedName("cover_image_url") val coverImageUrl: String = "",
    @SerializedName("day_count") @JsonAdapter(FlexibleIntAdapter::class) val dayCountRaw: Int? = null,
    @SerializedName("night_count") @JsonAdapter(FlexibleIntAdapter::class) val nightCountRaw: Int? = null,
    @SerializedName("place_count") @JsonAdapter(FlexibleIntAdapter::class) val placeCountRaw: Int? = null,
    @SerializedName("user") val user: TripPlanUser? = null
) {
    /**
     * A missing, zero or negative day count becomes 1.
     */
    val dayCount: Int get() = max(1, dayCountRaw ?: 1)
    /**
     * When night_count is absent it is derived from the day count, so 3 days gives 2 nights and 1
     * day gives 0, and a negative explicit value is raised to 0.
     */
    val nightCount: Int get() = max(0, nightCountRaw ?: max(0, dayCount - 1))
    val placeCount: Int get() = max(0, placeCountRaw ?: 0)
    /**
     * The stored cover URL and a fixed image base are passed to MediaUrlHelper.toAbsoluteUrl on
     * every read.
     */
    val normalizedCoverImageUrl: String
        get() = MediaUrlHelper.toAbsoluteUrl(coverImageUrl, baseUrl = "https://img.example")
}
