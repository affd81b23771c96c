/*
 * Gson model for filter settings. Every field is nullable and defaults to null, so a key missing
 * from the JSON stays null rather than taking a default value.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

data class FilterConfig(
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("verified_only") @JsonAdapter(FlexibleBooleanAdapter::class) val verifiedOnly: Boolean? = null,
    @SerializedName("min_distance") val minDistance: Int? = null,
    @SerializedName("max_distance") val maxDistance: Int? = null,
    @SerializedName("show_count") val showCount: Int? = null,
    @SerializedName("featured_only") @JsonAdapter(FlexibleBooleanAdapter::class) val featuredOnly: Boolean? = null,
    @SerializedName("min_members") val minMembers: Int? = null,
    @SerializedName("max_members") val maxMembers: Int? = null,
    @SerializedName("show_tools") val showTools: List<String>? = null,
    @SerializedName("layout") val layout: String? = null
)
