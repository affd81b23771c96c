/*
 * Holds the editable state of one custom content item and converts it to and from the
 * CustomContentItem model. fromItem loads a stored item into a draft, canSave decides whether the
 * draft may be saved, and toItem builds the model to store. Fields for every open mode stay in the
 * draft, but toItem writes out only those of the selected mode. Booleans are written as 1 or 0,
 * and any positive number reads back as true.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.CustomContentItem
import com.dalrorel.ty.data.api.CustomContentOpenMode
import com.dalrorel.ty.ui.components.AdminNavigationTargetSelection
import com.dalrorel.ty.ui.components.AdminNavigationTargetType
import com.dalrorel.ty.ui.components.UnifiedExternalAppTarget
import java.util.UUID

/**
 * Each new draft gets a fresh id made of item_ and a random UUID, so two drafts from empty() never
 * share an id.
 */
data class CustomContentItemEditorDraft(
    val id: String = "item_${UUID.randomUUID()}",
    val title: String = "",
    val summary: String = "",
    val displayPrice: String = "",
    val coverImage: String = "",
    val openMode: CustomContentOpenMode = CustomContentOpenMode.DIRECT,
    val targetSelection: AdminNavigationTargetSelection? = null,
    val externalAppTarget: UnifiedExternalAppTarget = UnifiedExternalAppTarget.DOUYIN,
    val linkTitle: String = "",
    val linkUrl: String = "",
    val detailModules: List<ActiveDetailModule> = emptyList(),
    val isEnabled: Boolean = true,
    val certifiedOwnerOnly: Boolean = false,
    val dismissOnTap: Boolean = false,
    val showBadge: Boolean = false
) {
    /**
     * Checks only that fields are present, not their format. A cover image is always required, and
     * the field that toItem reads for the chosen mode must be filled. Example: LINK mode with a
     * cover set and linkUrl "  " gives false, because blank strings count as empty.
     */
    val canSave: Boolean
        get() {
            if (coverImage.isBlank()) return false
            return when (openMode) {
                // DIRECT needs a picked target, but that target's id may still be null.
                CustomContentOpenMode.DIRECT -> targetSelection != null
                CustomContentOpenMode.APP,
                CustomContentOpenMode.LINK,
                CustomContentOpenMode.BROWSER -> linkUrl.isNotBlank()
                // Title and summary are never checked, so an item with an empty title can still be
                // saved.
                CustomContentOpenMode.DETAIL -> detailModules.isNotEmpty()
            }
        }

    /**
     * Trims the text fields and fills only the target fields that belong to openMode, setting the
     * rest to null, so input left over from another mode never reaches the saved item. A blank
     * display price becomes null rather than an empty string.
     */
    fun toItem(): CustomContentItem {
        return CustomContentItem(
            id = id,
            title = title.trim(),
            summary = summary.trim(),
            displayPrice = displayPrice.trim().takeIf { it.isNotBlank() },
            coverImage = coverImage.trim(),
            openMode = openMode.rawValue,
            targetType = when (openMode) {
                // targetType holds different kinds of value by mode: the navigation type's raw
                // value for DIRECT and the external app's raw value for APP.
                CustomContentOpenMode.DIRECT -> targetSelection?.type?.rawValue
                CustomContentOpenMode.APP -> externalAppTarget.rawValue
                else -> null
            },
            targetId = if (openMode == CustomContentOpenMode.DIRECT) targetSelection?.id else null,
            targetTitle = when (openMode) {
                CustomContentOpenMode.DIRECT -> targetSelection?.title
                // In APP mode an empty link title falls back to the app's own title, while LINK
                // and BROWSER keep an empty string.
                CustomContentOpenMode.APP -> linkTitle.trim().ifBlank { externalAppTarget.title }
                CustomContentOpenMode.LINK,
                CustomContentOpenMode.BROWSER -> linkTitle.trim()
                CustomContentOpenMode.DETAIL -> null
            },
            targetSubtitle = when (openMode) {
                CustomContentOpenMode.DIRECT -> targetSelection?.subtitle
                CustomContentOpenMode.APP -> externalAppTarget.subtitle
                // LINK and BROWSER get fixed subtitles rather than user input.
                CustomContentOpenMode.LINK -> "App 内网页"
                CustomContentOpenMode.BROWSER -> "浏览器打开"
                CustomContentOpenMode.DETAIL -> null
            },
            targetImage = if (openMode == CustomContentOpenMode.DIRECT) targetSelection?.image else null,
            targetUrl = when (openMode) {
                CustomContentOpenMode.APP,
                CustomContentOpenMode.LINK,
                CustomContentOpenMode.BROWSER -> linkUrl.trim()
                else -> null
            },
            detailModules = if (openMode == CustomContentOpenMode.DETAIL) {
                // Modules pass through ActiveDetailModule.normalized only in DETAIL mode; every
                // other mode saves an empty list.
                ActiveDetailModule.normalized(detailModules)
            } else {
                emptyList()
            },
            isEnabled = if (isEnabled) 1 else 0,
            certifiedOwnerOnly = if (certifiedOwnerOnly) 1 else 0,
            dismissOnTap = if (dismissOnTap) 1 else 0,
            showBadge = if (showBadge) 1 else 0
        )
    }

    companion object {
        fun empty(): CustomContentItemEditorDraft = CustomContentItemEditorDraft()

        /**
         * Works the opposite way to toItem, filling the fields of every mode from the shared
         * target columns.
         */
        fun fromItem(item: CustomContentItem): CustomContentItemEditorDraft {
            // A blank stored id gets a new random one. targetSelection is null when targetType is
            // null, and a blank stored title or subtitle falls back to the type's defaults. When
            // UnifiedExternalAppTarget.fromRaw returns null, DOUYIN is used. linkTitle takes
            // targetTitle even for DIRECT items.
            return CustomContentItemEditorDraft(
                id = item.id.ifBlank { "item_${UUID.randomUUID()}" },
                title = item.title,
                summary = item.summary,
                displayPrice = item.displayPrice.orEmpty(),
                coverImage = item.coverImage,
                openMode = item.openModeEnum,
                targetSelection = item.targetType?.let(AdminNavigationTargetType::fromRaw)?.let { targetType ->
                    AdminNavigationTargetSelection(
                        type = targetType,
                        id = item.targetId,
                        title = item.targetTitle?.takeIf { it.isNotBlank() } ?: targetType.title,
                        subtitle = item.targetSubtitle?.takeIf { it.isNotBlank() } ?: targetType.subtitle,
                        image = item.targetImage.orEmpty()
                    )
                },
                externalAppTarget = UnifiedExternalAppTarget.fromRaw(item.targetType) ?: UnifiedExternalAppTarget.DOUYIN,
                linkTitle = item.targetTitle.orEmpty(),
                linkUrl = item.targetUrl.orEmpty(),
                detailModules = item.detailModules,
                isEnabled = item.isEnabled > 0,
                certifiedOwnerOnly = item.certifiedOwnerOnly > 0,
                dismissOnTap = item.dismissOnTap > 0,
                showBadge = item.showBadge > 0
            )
        }
    }
}
