/*
 * Models one module of an activity detail page as read by Gson, and turns a raw module list into a
 * display-ready one. The computed properties build on each other: resolvedTargetType maps many
 * aliases to one name, hasNavigationTarget uses that name, resolvedDisplayType uses
 * hasNavigationTarget, and hasVisibleCustomContent uses the display type. The companion's
 * normalized keeps custom modules that have visible content and rewrites them with these values.
 * It keeps each known built-in type once, in first-seen order, then appends any missing defaults.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter
import com.dalrorel.ty.utils.MediaUrlHelper
import java.util.Locale
import java.util.UUID

/**
 * Missing keys fall back to the defaults below. Each target field also reads the older link_ key
 * of the same suffix.
 */
data class ActiveDetailModule(
    @SerializedName("id") @JsonAdapter(FlexibleStringAdapter::class) val id: String = "",
    @SerializedName("type") @JsonAdapter(FlexibleStringAdapter::class) val type: String = "",
    @SerializedName("title") @JsonAdapter(FlexibleStringAdapter::class) val title: String? = null,
    @SerializedName("text") @JsonAdapter(FlexibleStringAdapter::class) val text: String? = null,
    @SerializedName("images") val images: List<String> = emptyList(),
    @SerializedName("display_type") @JsonAdapter(FlexibleStringAdapter::class) val displayType: String? = null,
    @SerializedName(value = "target_type", alternate = ["link_type"]) @JsonAdapter(FlexibleStringAdapter::class) val targetType: String? = null,
    @SerializedName(value = "target_id", alternate = ["link_id"]) @JsonAdapter(FlexibleIntAdapter::class) val targetId: Int? = null,
    @SerializedName(value = "target_title", alternate = ["link_title"]) @JsonAdapter(FlexibleStringAdapter::class) val targetTitle: String? = null,
    @SerializedName(value = "target_subtitle", alternate = ["link_subtitle"]) @JsonAdapter(FlexibleStringAdapter::class) val targetSubtitle: String? = null,
    @SerializedName(value = "target_image", alternate = ["link_image"]) @JsonAdapter(FlexibleStringAdapter::class) val targetImage: String? = null
) {
    val normalizedTitle: String get() = title?.trim().orEmpty()
    val normalizedText: String get() = text?.trim().orEmpty()
    /**
     * Entries are trimmed and blank ones are dropped, so [" a.png ", " "] becomes ["a.png"].
     */
    val normalizedImages: List<String> get() = images.map { it.trim() }.filter { it.isNotBlank() }
    val resolvedDisplayType: String
        get() {
            val normalized = displayType?.trim()?.lowercase(Locale.getDefault()).orEmpty()
            // A recognised explicit value wins even when it does not match the content present.
            if (normalized in listOf("text", "image", "mixed", "detail")) return normalized
            // With no usable display_type, a module that has only a navigation target is treated
            // as a detail card. Otherwise text plus images gives "mixed", and images alone give
            // "image".
            if (hasNavigationTarget && normalizedText.isBlank() && normalizedImages.isEmpty()) return "detail"
            return when {
                normalizedText.isNotBlank() && normalizedImages.isNotEmpty() -> "mixed"
                normalizedImages.isNotEmpty() -> "image"
                else -> "text"
            }
        }

    val normalizedTargetTitle: String get() = targetTitle?.trim().orEmpty()
    val normalizedTargetSubtitle: String get() = targetSubtitle?.trim().orEmpty()
    /**
     * MediaUrlHelper.toAbsoluteUrl resolves the stored value with a fixed fallback base.
     * normalized stores it back through toRelativeUrl.
     */
    val normalizedTargetImage: String
        get() = MediaUrlHelper.toAbsoluteUrl(
            raw = targetImage.orEmpty(),
            fallbackBase = "https://img.app.example"
        )
    /**
     * Aliases collapse to one name, so " Group-Buy " resolves to "groupbuy". A null or blank type
     * gives null, and unknown values pass through trimmed and lowercased.
     */
    val resolvedTargetType: String?
        get() = when (targetType?.trim()?.lowercase(Locale.getDefault()).orEmpty()) {
            "activity", "active_detail", "activity_detail" -> "active"
            "prd", "shop", "goods", "product" -> "product"
            "gb", "group-buy", "group_buy", "groupbuydetail", "groupbuyproductdetail", "groupbuy_product", "groupbuy" -> "groupbuy"
            "groupbuy_home" -> "groupbuy_home"
            "user", "home", "profile", "homepage" -> "user"
            "post", "dynamic", "feed" -> "post"
            "active" -> "active"
            "invite_page" -> "invite_page"
            "my_wallet" -> "my_wallet"
            "journey_list" -> "journey_list"
            "active_list" -> "active_list"
            "accessories" -> "accessories"
            "wheel_customization" -> "wheel_customization"
            "wrap_gallery" -> "wrap_gallery"
            "vehicle_map" -> "vehicle_map"
            "lock_chime" -> "lock_chime"
            "" -> null
            else -> targetType?.trim()?.lowercase(Locale.getDefault())
        }
    val hasNavigationTarget: Boolean
        get() {
            // Page targets need no id. Every other type needs a positive targetId, so "product"
            // with targetId 0 is false while "my_wallet" with no id is true.
            val validType = resolvedTargetType ?: return false
            if (validType in pageTargetTypes) return true
            return (targetId ?: 0) > 0
        }
    /**
     * This is an exact match on the raw type, unlike normalized, which trims and lowercases first.
     */
    val isCustom: Boolean get() = type == "custom"
    /**
     * A "detail" module counts only when it can navigate. An "image" module ignores its text when
     * deciding visibility.
     */
    val hasVisibleCustomContent: Boolean
        get() = when (resolvedDisplayType) {
            "detail" -> hasNavigationTarget
            "image" -> normalizedTitle.isNotBlank() || normalizedImages.isNotEmpty()
            "mixed" -> normalizedTitle.isNotBlank() || normalizedText.isNotBlank() || normalizedImages.isNotEmpty()
            else -> normalizedTitle.isNotBlank() || normalizedText.isNotBlank()
        }

    companion object {
        /**
         * These are standalone pages that hasNavigationTarget accepts without a targetId.
         */
        private val pageTargetTypes = setOf(
            "my_wallet",
            "groupbuy_home",
            "lock_chime",
            "invite_page",
            "wheel_customization",
            "accessories",
            "wrap_gallery",
            "vehicle_map",
            "active_list",
            "journey_list"
        )

        /**
         * This order is the order in which normalized appends built-in modules missing from the
         * input.
         */
        val defaultModules: List<ActiveDetailModule> = listOf(
            ActiveDetailModule(id = "specs", type = "specs"),
            ActiveDetailModule(id = "leader", type = "leader"),
            ActiveDetailModule(id = "group_chat", type = "group_chat"),
            ActiveDetailModule(id = "trip_plan", type = "trip_plan"),
            ActiveDetailModule(id = "organizer", type = "organizer"),
            ActiveDetailModule(id = "joined_users", type = "joined_users"),
            ActiveDetailModule(id = "intro", type = "intro"),
            ActiveDetailModule(id = "description", type = "description"),
            ActiveDetailModule(id = "notice", type = "notice"),
            ActiveDetailModule(id = "detail_images", type = "detail_images"),
            ActiveDetailModule(id = "related_posts", type = "related_posts")
        )

        /**
         * Empty input returns all defaults in their declared order.
         */
        fun normalized(modules: List<ActiveDetailModule>): List<ActiveDetailModule> {
            val result = mutableListOf<ActiveDetailModule>()
            val seen = mutableSetOf<String>()
            val defaultTypes = defaultModules.map { it.type }.toSet()
            modules.forEach { module ->
                val normalizedType = module.type.trim().lowercase(Locale.getDefault())
                if (normalizedType == "custom") {
                    if (module.hasVisibleCustomContent) {
                        // A blank id is replaced with a random one, so the same blank-id module
                        // gets a different id on each call.
                        result += module.copy(
                            id = module.id.ifBlank { "custom_${UUID.randomUUID()}" },
                            type = "custom",
                            title = module.normalizedTitle,
                            text = module.normalizedText,
                            images = module.normalizedImages,
                            displayType = module.resolvedDisplayType,
                            targetType = module.resolvedTargetType,
                            targetId = module.targetId,
                            targetTitle = module.normalizedTargetTitle,
                            targetSubtitle = module.normalizedTargetSubtitle,
                            targetImage = MediaUrlHelper.toRelativeUrl(module.normalizedTargetImage)
                        )
                    }
                    // Custom modules never enter seen, so several may appear, and invisible ones
                    // are dropped entirely.
                    return@forEach
                }
                // seen.add returns false for a repeat, so only the first occurrence is kept.
                // Unknown types are dropped, and a kept built-in is rebuilt with only its id and
                // type.
                if (normalizedType in defaultTypes && seen.add(normalizedType)) {
                    result += ActiveDetailModule(id = normalizedType, type = normalizedType)
                }
            }
            // For input [notice, specs, notice, foo], the result is notice, specs, then leader
            // through related_posts in default order, skipping those two.
            defaultModules.forEach { module ->
                if (module.type !in seen) result += module
            }
            return result
        }
    }
}
