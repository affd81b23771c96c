package com.dalrorel.ty.ui.active

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dalrorel.ty.data.api.ActiveDetailData
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.ActiveDetailResponse
import com.dalrorel.ty.data.api.ActiveSimpleUser
import com.dalrorel.ty.data.api.ActivityTripPlanPayload
import com.dalrorel.ty.ui.publish.RelatedPostsSection

/**
 * Renders one detail module per lazy-list slot, choosing the card by the module's type string and
 * drawing nothing for unknown types.
 */
private class ActiveDetailModuleItem(
    private val items: List<Any>,
    private val activeData: ActiveDetailData,
    private val detail: ActiveDetailResponse,
    private val selectedSpecId: Long?,
    private val onSelectSpec: (ActiveTicketSpec) -> Unit,
    private val onOpenOrganizerUser: (ActiveSimpleUser) -> Unit,
    private val onOpenOrganizerChat: (ActiveSimpleUser) -> Unit,
    private val detailImages: List<String>,
    private val onOpenRelatedPost: (ActiveRelatedPostItem) -> Unit,
    private val onOpenCustomModuleTarget: (ActiveDetailCustomModuleTarget) -> Unit,
    private val onOpenGroupChat: (Int) -> Unit,
    private val onRequireJoin: () -> Unit,
    private val onOpenTripShare: (String) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * The changed bits carry per-parameter stability: bits 1-2 for scope, bits 4-5 for index.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Track which parameters changed so the item can be skipped when nothing did
        var dirty = changed
        // When the caller left the scope bits unset, ask the composer whether scope changed and
        // record "changed" or "same".
        if ((changed and 0b0110) == 0) dirty =
            dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        // Same check for index, recorded in bits 4-5.
        if ((changed and 0b00110000) == 0) dirty =
            dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        // Skip only when index is known unchanged and the caller allows skipping; scope is ignored
        // because the body never reads it.
        if ((dirty and 0b10010011) == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws ClassCastException if items holds anything other than ActiveDetailModule at
            // this index.
            val module = (items.get(index) as ActiveDetailModule)
            composer.startReplaceGroup(259399171)
            sourceInformation(composer, "C:ActiveDetailScreen.kt#5dazvg")
            // Every branch opens exactly one replace group and closes it, so the outer group
            // started above always balances with the final endReplaceGroup.
            when (module.type) {
                "organizer" -> {
                    // Each type gets its own group key so switching a slot between module types
                    // resets its state rather than reusing another card's slots.
                    composer.startReplaceGroup(260573264)
                    sourceInformation(composer, "")
                    val entries = organizerEntries(detail)
                    // An empty organizer list draws no card, but an empty inner group is still
                    // opened so the group structure stays the same shape.
                    if (entries.isNotEmpty()) {
                        composer.startReplaceGroup(260692831)
                        sourceInformation(composer, "767@33635L270")
                        OrganizerCard(
                            title = "主办信息",
                            entries = entries,
                            onOpenUser = onOpenOrganizerUser,
                            onContact = onOpenOrganizerChat,
                            composer = composer,
                            changed = 0b00000110
                        )
                    } else {
                        // This key is shared by every "show nothing" branch; it only needs to
                        // differ from the key of the visible branch it replaces.
                        composer.startReplaceGroup(227341853)
                    }
                    composer.endReplaceGroup()
                    // Two ends: the first closes the visible-or-empty inner group, the second the
                    // per-type group.
                    composer.endReplaceGroup()
                }

                "description" -> {
                    composer.startReplaceGroup(978265950)
                    sourceInformation(composer, "")
                    // Blank text counts as absent, so whitespace-only descriptions produce no
                    // card.
                    val value = detail.active.displaySubtxt1?.takeIf { it.isNotBlank() }
                    if (value == null) {
                        // The null and non-null branches use adjacent keys so the card's slots are
                        // discarded when text disappears and recreated when it returns.
                        composer.startReplaceGroup(261473379)
                    } else {
                        composer.startReplaceGroup(261473380)
                        sourceInformation(composer, "*782@34437L37")
                        TextCard("活动说明", value, composer, 0b00000110)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "custom" -> {
                    composer.startReplaceGroup(978287655)
                    sourceInformation(composer, "")
                    // Custom modules draw only when they have visible content; otherwise the slot
                    // stays empty.
                    if (module.hasVisibleCustomContent) {
                        composer.startReplaceGroup(262180831)
                        sourceInformation(composer, "797@35135L150")
                        CustomDetailModuleCard(
                            module = module,
                            onOpenTarget = onOpenCustomModuleTarget,
                            composer = composer,
                            changed = ActiveDetailModule.`$stable`
                        )
                    } else {
                        composer.startReplaceGroup(227341853)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "leader" -> {
                    composer.startReplaceGroup(978203524)
                    sourceInformation(composer, "")
                    // No dedicated leader means no leader card.
                    val leader = activeData.dedicatedLeader
                    if (leader == null) {
                        composer.startReplaceGroup(259538173)
                    } else {
                        composer.startReplaceGroup(259538174)
                        sourceInformation(composer, "*742@32480L297")
                        OrganizerCard(
                            title = "领队",
                            entries = listOf(
                                OrganizerEntry(
                                    role = "领队",
                                    user = leader,
                                    description = leader.intro ?: "行程带队与现场统筹"
                                )
                            ),
                            onOpenUser = onOpenOrganizerUser,
                            onContact = onOpenOrganizerChat,
                            composer = composer,
                            changed = 0b00000110
                        )
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "notice" -> {
                    composer.startReplaceGroup(978271582)
                    sourceInformation(composer, "")
                    // Same blank-as-absent rule as the description module, using the second
                    // subtext field.
                    val value = detail.active.displaySubtxt2?.takeIf { it.isNotBlank() }
                    if (value == null) {
                        composer.startReplaceGroup(261647971)
                    } else {
                        composer.startReplaceGroup(261647972)
                        sourceInformation(composer, "*785@34613L37")
                        TextCard("注意事项", value, composer, 0b00000110)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "trip_plan" -> {
                    composer.startReplaceGroup(978228082)
                    sourceInformation(composer, "")
                    val tripPlanPayload = activeData.tripPlanPayload
                    // Without a trip plan payload the itinerary card is omitted.
                    if (tripPlanPayload == null) {
                        composer.startReplaceGroup(260299471)
                    } else {
                        composer.startReplaceGroup(260299472)
                        sourceInformation(composer, "*758@33252L182")
                        TripItineraryCard(
                            detail = detail,
                            tripPlanPayload = tripPlanPayload,
                            onOpenTrip = onOpenTripShare,
                            composer = composer,
                            changed = ActiveDetailResponse.`$stable` or (ActivityTripPlanPayload.`$stable` shl 3)
                        )
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "joined_users" -> {
                    composer.startReplaceGroup(978252482)
                    sourceInformation(composer, "")
                    // Both conditions must hold: the display rule must allow recent joiners and
                    // the list must have at least one user.
                    if (shouldShowRecentJoinUsers(detail) && detail.active.joinData.isNotEmpty()) {
                        composer.startReplaceGroup(261130830)
                        sourceInformation(composer, "776@34080L39")
                        JoinedUsersCard(detail.active.joinData, composer, 0)
                    } else {
                        composer.startReplaceGroup(227341853)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "intro" -> {
                    composer.startReplaceGroup(978260158)
                    sourceInformation(composer, "")
                    // Intro uses the first subtext field, again treating blank as absent.
                    val value = detail.active.displaySubtxt?.takeIf { it.isNotBlank() }
                    if (value == null) {
                        composer.startReplaceGroup(261293827)
                    } else {
                        composer.startReplaceGroup(261293828)
                        sourceInformation(composer, "*779@34256L37")
                        TextCard("活动简介", value, composer, 0b00000110)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "specs" -> {
                    composer.startReplaceGroup(978197602)
                    sourceInformation(composer, "")
                    // No specs means no selector; with specs present selectedSpecId may still be
                    // null.
                    if (activeData.specs.isNotEmpty()) {
                        composer.startReplaceGroup(259384383)
                        sourceInformation(composer, "739@32319L54")
                        SpecSelectorCard(
                            detail = detail,
                            selectedSpecId = selectedSpecId,
                            onSelect = onSelectSpec,
                            composer = composer,
                            changed = ActiveDetailResponse.`$stable`
                        )
                    } else {
                        composer.startReplaceGroup(227341853)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "related_posts" -> {
                    // Related posts always render with no inner group, so this branch has a single
                    // end call.
                    composer.startReplaceGroup(978279960)
                    sourceInformation(composer, "790@34837L211")
                    RelatedPostsSection(
                        activeAid = activeData.aid,
                        activeDataId = null,
                        title = "关联动态",
                        headerActionText = null,
                        showComments = true,
                        onOpenPost = onOpenRelatedPost,
                        composer = composer,
                        changed = 0b0110000110000000,
                        defaults = 0b1010
                    )
                    composer.endReplaceGroup()
                }

                "detail_images" -> {
                    composer.startReplaceGroup(978275590)
                    sourceInformation(composer, "")
                    // An empty image list draws nothing.
                    if (detailImages.isNotEmpty()) {
                        composer.startReplaceGroup(261802011)
                        sourceInformation(composer, "788@34757L26")
                        DetailImages(detailImages, composer, 0)
                    } else {
                        composer.startReplaceGroup(227341853)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                "group_chat" -> {
                    composer.startReplaceGroup(978217249)
                    sourceInformation(composer, "")
                    // Team ids of zero or below are treated as no group, so only positive ids show
                    // the group card.
                    val teamId = activeData.activityGroupTeamId?.takeIf { it > 0 }
                    if (teamId == null) {
                        composer.startReplaceGroup(259963648)
                    } else {
                        composer.startReplaceGroup(259963649)
                        sourceInformation(composer, "*750@32911L230")
                        ActivityGroupCard(detail, teamId, onOpenGroupChat, onRequireJoin, composer, ActiveDetailResponse.`$stable`)
                    }
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }

                else -> {
                    // Unknown module types get an empty group so the slot still contributes a
                    // consistent structure.
                    composer.startReplaceGroup(227341853)
                    composer.endReplaceGroup()
                }
            }
            composer.endReplaceGroup()
            // Only ends a trace when one was started above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
