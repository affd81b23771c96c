/*
 * Describes one custom content entry as it arrives in JSON. Gson maps each snake_case key to a
 * property, and most scalar values pass through the flexible string or int adapters. detailModules
 * is read as a plain list of ActiveDetailModule. Because every constructor parameter has a
 * default, Kotlin emits a no-argument constructor, so keys missing from the payload keep the
 * defaults shown here.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Toggle settings are Int flags, not Booleans: isEnabled defaults to 1 and the other four flags
 * default to 0. openMode defaults to "direct", while price and all target fields are nullable.
 */
data class CustomContentItem(
    @SerializedName("id") @JsonAdapter(FlexibleStringAdapter::class) val id: String = "",
    @SerializedName("title") @JsonAdapter(FlexibleStringAdapter::class) val title: String = "",
    @SerializedName("summary") @JsonAdapter(FlexibleStringAdapter::class) val summary: String = "",
    @SerializedName("display_price") @JsonAdapter(FlexibleStringAdapter::class) val displayPrice: String? = null,
    @SerializedName("cover_image") @JsonAdapter(FlexibleStringAdapter::class) val coverImage: String = "",
    @SerializedName("open_mode") @JsonAdapter(FlexibleStringAdapter::class) val openMode: String = "direct",
    @SerializedName("target_type") @JsonAdapter(FlexibleStringAdapter::class) val targetType: String? = null,
    @SerializedName("target_id") @JsonAdapter(FlexibleIntAdapter::class) val targetId: Int? = null,
    @SerializedName("target_title") @JsonAdapter(FlexibleStringAdapter::class) val targetTitle: String? = null,
    @SerializedName("target_subtitle") @JsonAdapter(FlexibleStringAdapter::class) val targetSubtitle: String? = null,
    @SerializedName("target_image") @JsonAdapter(FlexibleStringAdapter::class) val targetImage: String? = null,
    @SerializedName("target_url") @JsonAdapter(FlexibleStringAdapter::class) val targetUrl: String? = null,
    @SerializedName("detail_modules") val detailModules: List<ActiveDetailModule> = emptyList(),
    @SerializedName("is_enabled") @JsonAdapter(FlexibleIntAdapter::class) val isEnabled: Int = 1,
    @SerializedName("certified_owner_only") @JsonAdapter(FlexibleIntAdapter::class) val certifiedOwnerOnly: Int = 0,
    @SerializedName("dismiss_on_tap") @JsonAdapter(FlexibleIntAdapter::class) val dismissOnTap: Int = 0,
    @SerializedName("show_badge") @JsonAdapter(FlexibleIntAdapter::class) val showBadge: Int = 0,
    @SerializedName("badge_visible") @JsonAdapter(FlexibleIntAdapter::class) val badgeVisible: Int = 0,
) {
    // Recomputed from the raw openMode string on every read, so an unrecognised value such as
    // "popup" resolves to DIRECT, the same as the default.
    val openModeEnum: CustomContentOpenMode
        get() = CustomContentOpenMode.fromRaw(openMode)
}
