/*
 * Draws a trip plan summary card and a matching loading skeleton. The card takes its text, cover
 * and owner avatar from the caller but loads member avatars itself. produceState keyed on
 * tripPlanId runs loadMemberAvatars, which reads the plan detail from the API and turns any
 * failure into an empty list. Until that load finishes, only the owner avatar shows.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.ui.components.ProgressiveSkeletonLine
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl

// Placeholder cover colours, picked by the card's seed so neighbouring cards differ.
private val summaryCoverColors = listOf(Color(0xFF6EC2F5), Color(0xFF698AF2), Color(0xFF4DB6AC), Color(0xFFFFB74D))

/**
 * One trip plan as a card: cover, title, duration and places, the owner's and members' avatars and
 * the linked activity. Fixed keeps one card height; TitleAdaptive lets a long title grow the card.
 */
@Composable
internal fun TripPlanSummaryCard(
    title: String,
    durationText: String,
    placesText: String,
    coverImageUrl: String,
    seed: Int,
    tripPlanId: Long,
    avatarUrl: String,
    linkedActivity: ActiveListItem? = null,
    heightMode: TripPlanSummaryCardHeightMode = TripPlanSummaryCardHeightMode.Fixed,
    modifier: Modifier = Modifier,
    linkedActivityStatusText: String? = null,
    trailingActionIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // When the id changes, the previous avatars stay until the new load assigns value.
    val memberAvatars by produceState(emptyList<String>(), tripPlanId) {
        // Ids of zero or below make no request and keep the current list.
        if (tripPlanId > 0L) value = loadMemberAvatars(tripPlanId)
    }
    // Fixed pins the height to 112 dp with one title line; TitleAdaptive treats 112 dp as a
    // minimum and allows three title lines.
    val fixed = heightMode == TripPlanSummaryCardHeightMode.Fixed
    // Clip comes before background and clickable, so the fill and the ripple follow the 18 dp
    // corners; padding comes last, so the inset area is still clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (fixed) Modifier.height(112.dp) else Modifier.heightIn(min = 112.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(ThemeColor.surface)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // floorMod keeps negative seeds in range: seed -1 gives colour index 3, and seed 5 gives
        // index 1.
        Box(
            modifier = Modifier
                .size(92.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(summaryCoverColors[Math.floorMod(seed, summaryCoverColors.size)]),
        ) {
            // A blank URL leaves the coloured box showing; otherwise Crop fills the 92 dp square
            // over it.
            if (coverImageUrl.isNotBlank()) {
                AsyncImage(model = coverImageUrl, contentDescription = null, modifier = Modifier.size(92.dp), contentScale = ContentScale.Crop)
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A whitespace-only title trims to empty and gets the placeholder.
            Text(
                text = title.trim().ifBlank { "未命名行程" },
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = if (fixed) 1 else 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining, so a single part has no stray separator: "3
            // days" and "" give "3 days".
            Text(
                text = listOf(durationText, placesText).filter { it.isNotBlank() }.joinToString(" · "),
                color = ThemeColor.fontt,
                fontSize = 12.sp,
            )
            // Shown only with a linked activity; a blank title falls back to a placeholder, and
            // the status is appended only when non-blank.
            linkedActivity?.let { activity ->
                Text(
                    text = listOfNotNull(activity.title.ifBlank { "关联活动" }, linkedActivityStatusText?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = ThemeColor.accent,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Negative spacing overlaps avatars by 6 dp. The owner goes first, then blanks and
            // duplicate strings are removed and at most five are kept, so an owner who is also
            // listed as a member appears once.
            Row(horizontalArrangement = Arrangement.spacedBy((-6).dp), verticalAlignment = Alignment.CenterVertically) {
                (listOf(avatarUrl) + memberAvatars).filter { it.isNotBlank() }.distinct().take(5).forEach { url ->
                    AsyncImage(
                        model = url.asAvatarUrl(),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp).clip(CircleShape).background(ThemeColor.bgs),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // With no icon, the weighted text column takes the freed width.
        if (trailingActionIcon != null) {
            Icon(trailingActionIcon, contentDescription = null, tint = ThemeColor.fontt, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Grey stand-in of a summary card while plans load; the index staggers the line widths.
 */
@Composable
internal fun TripPlanSummarySkeletonCard(index: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(ThemeColor.surface)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProgressiveSkeletonLine(width = 92.dp, height = 92.dp, cornerRadius = 14.dp)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Width cycles with index % 3 through 160, 136 and 112 dp; a negative index gives a
            // negative remainder, so -1 yields 184 dp.
            ProgressiveSkeletonLine(width = (160 - index % 3 * 24).dp, height = 16.dp)
            ProgressiveSkeletonLine(width = 96.dp)
            // Stands in for the avatar row; the 11 dp radius is half the 22 dp height, giving a
            // pill.
            ProgressiveSkeletonLine(modifier = Modifier.width(60.dp), width = 60.dp, height = 22.dp, cornerRadius = 11.dp)
        }
    }
}

/**
 * A thrown exception or a null data or collaboration field both end in an empty list, so the card
 * simply shows fewer avatars.
 */
private suspend fun loadMemberAvatars(planId: Long): List<String> {
    val members = runCatching { DalrorelApplication.apiService.getTripPlanDetail(planId).data?.collaboration?.membersPreview.orEmpty() }.getOrDefault(emptyList())
    // Trims each avatar and drops blanks, keeping member order; duplicates are left for the card
    // to remove.
    return members.mapNotNull { member -> member.avatar.trim().takeIf { it.isNotBlank() } }
}
