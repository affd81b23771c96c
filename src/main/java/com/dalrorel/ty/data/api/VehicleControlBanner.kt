/*
 * Describes one vehicle-control banner read from JSON by Gson. Each property maps to a snake_case
 * key through SerializedName, and the numeric keys are read through FlexibleIntAdapter instead of
 * Gson's default int handling. Every constructor parameter has a default, so Kotlin emits a
 * no-argument constructor that Gson can use, and keys missing from the payload keep these
 * defaults.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * openMode defaults to "direct" and every target field defaults to null, so a banner sent without
 * a target still builds; priority starts at 100, while the isEnabled and certifiedOwnerOnly flags
 * stay Int and start at 1 and 0.
 */
data class VehicleControlBanner(
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("summary") val summary: String = "",
    @SerializedName("cover_image") val coverImage: String = "",
    @SerializedName("open_mode") val openMode: String = "direct",
    @SerializedName("target_type") val targetType: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("target_id") val targetId: Int? = null,
    @SerializedName("target_title") val targetTitle: String? = null,
    @SerializedName("target_subtitle") val targetSubtitle: String? = null,
    @SerializedName("target_image") val targetImage: String? = null,
    @SerializedName("target_url") val targetUrl: String? = null,
    @SerializedName("detail_modules") val detailModules: List<ActiveDetailModule> = emptyList(),
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("priority") val priority: Int = 100,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("is_enabled") val isEnabled: Int = 1,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("certified_owner_only") val certifiedOwnerOnly: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("created_at") val createdAt: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("updated_at") val updatedAt: Int = 0
)
