/*
 * Holds one custom layout component decoded from JSON by Gson. Most scalar fields are read through
 * the flexible Int or String adapters, while the nested items list is decoded as
 * CustomContentItem. Every constructor parameter has a default, so Kotlin also emits a no-argument
 * constructor, and keys missing from the payload keep the defaults shown. The type, layout and
 * scroll mode stay raw strings, and the getters below map them to enums on demand.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

// =============================================================
// 自定义排版内容 - 数据模型
// =============================================================

data class CustomContentComponent(
    @SerializedName("id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int = 0,
    @SerializedName("title")
    @JsonAdapter(FlexibleStringAdapter::class)
    val title: String = "",
    @SerializedName("subtitle")
    @JsonAdapter(FlexibleStringAdapter::class)
    val subtitle: String = "",
    @SerializedName("component_type")
    @JsonAdapter(FlexibleStringAdapter::class)
    val componentType: String = CustomContentComponentType.CUSTOM_CARDS.rawValue,
    @SerializedName("layout_style")
    @JsonAdapter(FlexibleStringAdapter::class)
    val layoutStyle: String = CustomContentLayoutStyle.BANNER.rawValue,
    @SerializedName("columns")
    @JsonAdapter(FlexibleIntAdapter::class)
    val columns: Int = 1,
    @SerializedName("scroll_mode")
    @JsonAdapter(FlexibleStringAdapter::class)
    val scrollMode: String = CustomContentScrollMode.NONE.rawValue,
    @SerializedName("priority")
    @JsonAdapter(FlexibleIntAdapter::class)
    val priority: Int = 100,
    @SerializedName("is_enabled")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isEnabled: Int = 1,
    @SerializedName("certified_owner_only")
    @JsonAdapter(FlexibleIntAdapter::class)
    val certifiedOwnerOnly: Int = 0,
    @SerializedName("item_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val itemCount: Int = 0,
    @SerializedName("items")
    val items: List<CustomContentItem> = emptyList(),
    @SerializedName("created_at")
    @JsonAdapter(FlexibleIntAdapter::class)
    val createdAt: Int = 0,
    @SerializedName("updated_at")
    @JsonAdapter(FlexibleIntAdapter::class)
    val updatedAt: Int = 0,
) {
    // Computed on every read rather than stored, so the enum always follows the current
    // componentType string; how an unrecognised string is mapped is left to
    // CustomContentComponentType.fromRaw.
    val componentTypeEnum: CustomContentComponentType get() = CustomContentComponentType.fromRaw(componentType)
    // Same on-demand mapping for layoutStyle, whose default is BANNER's raw value.
    val layoutStyleEnum: CustomContentLayoutStyle get() = CustomContentLayoutStyle.fromRaw(layoutStyle)
    // Same for scrollMode, which defaults to NONE's raw value.
    val scrollModeEnum: CustomContentScrollMode get() = CustomContentScrollMode.fromRaw(scrollMode)
}
