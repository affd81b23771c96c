/*
 * Holds the banner editor's form state as an immutable value, so each edit makes a new copy.
 * fromBanner fills it from a loaded banner, canSave decides whether the form may be submitted, and
 * toRequest turns it into the save payload. The open mode decides which target fields count:
 * values kept for other modes stay in the draft but are left out of the request.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.VehicleControlBanner
import com.dalrorel.ty.data.api.VehicleControlBannerSaveRequest
import com.dalrorel.ty.ui.components.AdminNavigationTargetSelection
import com.dalrorel.ty.ui.components.AdminNavigationTargetType

data class VehicleControlBannerEditorDraft(
    val id: Int? = null,
    val title: String = "",
    val summary: String = "",
    val coverImage: String = "",
    val openMode: VehicleControlBannerOpenMode = VehicleControlBannerOpenMode.DIRECT,
    val targetSelection: AdminNavigationTargetSelection? = null,
    val linkTitle: String = "",
    val linkUrl: String = "",
    val detailModules: List<ActiveDetailModule> = emptyList(),
    val priorityText: String = "100",
    val isEnabled: Boolean = true,
    val certifiedOwnerOnly: Boolean = false,
) {
    /**
     * A draft can be saved only when the title and cover are non-blank and the chosen mode has its
     * target. For example, LINK mode with linkUrl "  " cannot be saved.
     */
    val canSave: Boolean
        get() = title.isNotBlank() &&
            coverImage.isNotBlank() &&
            when (openMode) {
                VehicleControlBannerOpenMode.DETAIL -> detailModules.isNotEmpty()
                VehicleControlBannerOpenMode.DIRECT -> targetSelection != null
                VehicleControlBannerOpenMode.LINK -> linkUrl.isNotBlank()
            }

    /**
     * Text fields are trimmed, and each target field is filled only for its own mode, otherwise
     * null or empty. A priorityText that does not parse, such as "" or "1a", falls back to 100,
     * and the two flags are sent as 1 or 0.
     */
    fun toRequest(): VehicleControlBannerSaveRequest =
        VehicleControlBannerSaveRequest(
            id = id,
            title = title.trim(),
            summary = summary.trim(),
            coverImage = coverImage.trim(),
            openMode = openMode.rawValue,
            targetType = if (openMode == VehicleControlBannerOpenMode.DIRECT)
                targetSelection?.type?.rawValue else null,
            targetId = if (openMode == VehicleControlBannerOpenMode.DIRECT) targetSelection?.id else null,
            targetTitle = when (openMode) {
                VehicleControlBannerOpenMode.DIRECT -> targetSelection?.title
                VehicleControlBannerOpenMode.LINK -> linkTitle.trim()
                VehicleControlBannerOpenMode.DETAIL -> null
            },
            targetSubtitle = when (openMode) {
                VehicleControlBannerOpenMode.DIRECT -> targetSelection?.subtitle
                // LINK mode always sends this fixed literal as the subtitle, whatever the draft
                // holds.
                VehicleControlBannerOpenMode.LINK -> "外部链接"
                VehicleControlBannerOpenMode.DETAIL -> null
            },
            targetImage = if (openMode == VehicleControlBannerOpenMode.DIRECT) targetSelection?.image else null,
            linkUrl = if (openMode == VehicleControlBannerOpenMode.LINK) linkUrl.trim() else null,
            detailModules = if (openMode == VehicleControlBannerOpenMode.DETAIL) ActiveDetailModule.normalized(detailModules) else emptyList(),
            priority = priorityText.toIntOrNull() ?: 100,
            isEnabled = if (isEnabled) 1 else 0,
            certifiedOwnerOnly = if (certifiedOwnerOnly) 1 else 0,
        )

    companion object {
        fun empty(): VehicleControlBannerEditorDraft = VehicleControlBannerEditorDraft()

        fun fromBanner(banner: VehicleControlBanner): VehicleControlBannerEditorDraft {
            val openMode = VehicleControlBannerOpenMode.from(banner.openMode)
            // A selection is built only when the banner has a target type, so a stored targetId
            // without a type is dropped.
            val targetType = banner.targetType?.let(AdminNavigationTargetType::fromRaw)
            val targetSelection = targetType?.let {
                AdminNavigationTargetSelection(
                    type = it,
                    id = banner.targetId,
                    title = banner.targetTitle?.ifBlank { it.title } ?: it.title,
                    subtitle = banner.targetSubtitle?.ifBlank { it.subtitle } ?: it.subtitle,
                    image = banner.targetImage.orEmpty(),
                )
            }

            return VehicleControlBannerEditorDraft(
                id = banner.id,
                title = banner.title,
                summary = banner.summary,
                coverImage = banner.coverImage,
                openMode = openMode,
                targetSelection = targetSelection,
                linkTitle = banner.targetTitle.orEmpty(),
                linkUrl = banner.targetUrl.orEmpty(),
                detailModules = banner.detailModules,
                priorityText = banner.priority.toString(),
                isEnabled = banner.isEnabled > 0,
                certifiedOwnerOnly = banner.certifiedOwnerOnly > 0,
            )
        }
    }
}
