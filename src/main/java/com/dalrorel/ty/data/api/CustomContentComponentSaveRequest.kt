/*
 * Describes the JSON body for saving a custom content component, which Gson writes under the
 * snake_case keys named in each SerializedName, with nested items and Int flags.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * id defaults to null, and Gson leaves null fields out of its output unless serializeNulls is
 * enabled.
 */
data class CustomContentComponentSaveRequest(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("title")
    val title: String,
    @SerializedName("subtitle")
    val subtitle: String,
    @SerializedName("component_type")
    val componentType: String,
    @SerializedName("layout_style")
    val layoutStyle: String,
    @SerializedName("columns")
    val columns: Int,
    @SerializedName("scroll_mode")
    val scrollMode: String,
    @SerializedName("items")
    val items: List<CustomContentItem>,
    @SerializedName("priority")
    val priority: Int,
    @SerializedName("is_enabled")
    val isEnabled: Int,
    @SerializedName("certified_owner_only")
    val certifiedOwnerOnly: Int,
)
