package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Request body for saving a vehicle control banner; field names follow VehicleControlBanner, the
 * link of LINK mode travels as target_url. A null id creates a new banner.
 */
data class VehicleControlBannerSaveRequest(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("title") val title: String,
    @SerializedName("summary") val summary: String,
    @SerializedName("cover_image") val coverImage: String,
    @SerializedName("open_mode") val openMode: String,
    @SerializedName("target_type") val targetType: String? = null,
    @SerializedName("target_id") val targetId: Int? = null,
    @SerializedName("target_title") val targetTitle: String? = null,
    @SerializedName("target_subtitle") val targetSubtitle: String? = null,
    @SerializedName("target_image") val targetImage: String? = null,
    @SerializedName("target_url") val linkUrl: String? = null,
    @SerializedName("detail_modules") val detailModules: List<ActiveDetailModule> = emptyList(),
    @SerializedName("priority") val priority: Int,
    @SerializedName("is_enabled") val isEnabled: Int,
    @SerializedName("certified_owner_only") val certifiedOwnerOnly: Int
)
