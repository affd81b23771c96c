/*
 * Wraps one page of banners for an admin listing. It pairs the success flag and message with the
 * banner list and the paging fields total, page, size and hasMore.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * When a key is absent, page falls back to 1 and size to 50; total, page and size are read through
 * FlexibleIntAdapter.
 */
data class VehicleControlBannerAdminListResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: List<VehicleControlBanner> = emptyList(),
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("total") val total: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("page") val page: Int = 1,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("size") val size: Int = 50,
    @SerializedName("has_more") val hasMore: Boolean = false
)
