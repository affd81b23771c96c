/*
 * Draws one module of an activity detail screen, picking the card from the module's type string.
 * Each branch reads its content from the module, the detail response or the activity data. It
 * draws nothing when that content is null, blank or empty, or, for the group chat team id, not
 * positive. The callbacks are handed straight to the cards without being wrapped.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.Composable

import com.dalrorel.ty.data.api.ActiveDetailData
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.ActiveDetailResponse
import com.dalrorel.ty.data.api.ActiveSimpleUser
import com.dalrorel.ty.data.api.ActiveSpecItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.publish.RelatedPostsSection

/**
 * Unknown type strings draw nothing. The related posts section draws for every related_posts
 * module, loading by the activity aid with a null data id and comments shown.
 */
@Composable
internal fun ActiveDetailModuleItem(
    module: ActiveDetailModule,
    activeData: ActiveDetailData,
    detail: ActiveDetailResponse,
    selectedSpecId: Long?,
    onSelectSpec: (ActiveSpecItem) -> Unit,
    onOpenOrganizerUser: (ActiveSimpleUser) -> Unit,
    onOpenOrganizerChat: (ActiveSimpleUser) -> Unit,
    detailImages: List<String>,
    onOpenRelatedPost: (Post) -> Unit,
    onOpenCustomModuleTarget: (ActiveDetailCustomModuleTarget) -> Unit,
    onOpenGroupChat: (Int) -> Unit,
    onRequireJoin: () -> Unit,
    onOpenTripShare: (String) -> Unit
) {
    // The intro, description and notice modules each read a different display subtext field and
    // skip it when it is null or blank. The leader card falls back to a fixed subtitle when the
    // leader has no intro.
    when (module.type) {
        "organizer" -> {
            val entries = organizerEntries(detail)
            // An empty organizer list draws no card.
            if (entries.isNotEmpty()) {
                OrganizerCard(title = "主办信息", entries = entries, onOpenUser = onOpenOrganizerUser, onContact = onOpenOrganizerChat)
            }
        }
        "description" -> detail.active.displaySubtxt1?.takeIf { it.isNotBlank() }?.let { TextCard("活动说明", it) }
        // Custom modules draw only when they have visible content.
        "custom" -> if (module.hasVisibleCustomContent) {
            CustomDetailModuleCard(module = module, onOpenTarget = onOpenCustomModuleTarget)
        }
        "leader" -> activeData.dedicatedLeader?.let { leader ->
            OrganizerCard(
                title = "领队",
                entries = listOf(OrganizerEntry(title = "领队", user = leader, subtitle = leader.intro ?: "行程带队与现场统筹")),
                onOpenUser = onOpenOrganizerUser,
                onContact = onOpenOrganizerChat
            )
        }
        "notice" -> detail.active.displaySubtxt2?.takeIf { it.isNotBlank() }?.let { TextCard("注意事项", it) }
        "trip_plan" -> activeData.tripPlanPayload?.let { tripPlanPayload ->
            TripItineraryCard(detail = detail, tripPlanPayload = tripPlanPayload, onOpenTrip = onOpenTripShare)
        }
        "joined_users" -> if (shouldShowRecentJoinUsers(detail) && detail.active.joinData.isNotEmpty()) {
            // Joined users need both the visibility check and a non-empty join list, so an empty
            // list draws nothing even when the check passes.
            JoinedUsersCard(detail.active.joinData)
        }
        "intro" -> detail.active.displaySubtxt?.takeIf { it.isNotBlank() }?.let { TextCard("活动简介", it) }
        "specs" -> if (activeData.specs.isNotEmpty()) {
            // Emptiness is checked on the activity data's specs, while the selector receives the
            // whole detail response.
            SpecSelectorCard(detail = detail, selectedSpecId = selectedSpecId, onSelect = onSelectSpec)
        }
        "related_posts" -> RelatedPostsSection(
            activeAid = activeData.aid,
            activeDataId = null,
            title = "关联动态",
            headerActionText = null,
            showComments = true,
            onOpenPost = onOpenRelatedPost
        )
        "detail_images" -> if (detailImages.isNotEmpty()) DetailImages(detailImages)
        "group_chat" -> activeData.activityGroupTeamId?.takeIf { it > 0 }?.let { teamId ->
            ActivityGroupCard(detail, teamId, onOpenGroupChat, onRequireJoin)
        }
        else -> Unit
    }
}
