/*
 * Renders one trip plan as a summary card. It formats the plan's counts into the day, night and
 * place labels and dims the card to 55% opacity when it is not enabled. It also installs a
 * remembered TripPlanCardClick that reads the shared revealedPlanId state when tapped.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.TripPlanSummary
import kotlin.math.max

internal class TripPlanCardContent(
    private val plan: TripPlanSummary,
    private val enabled: Boolean,
    private val onPlanClick: (TripPlanSummary) -> Unit,
    private val revealedPlanId: MutableState<Long?>
) {
    @Composable
    operator fun invoke() {
        // Counts are clamped so the labels never go negative and always show at least one day. For
        // example, dayCount 0, nightCount -1 and placeCount 3 give "1天0晚" and "3个地点".
        TripPlanSummaryCard(
            title = plan.title,
            durationText = "${max(1, plan.dayCount)}天${max(0, plan.nightCount)}晚",
            placesText = "${max(0, plan.placeCount)}个地点",
            coverImageUrl = plan.coverImageUrl,
            seed = plan.id.toInt(),
            tripPlanId = plan.id,
            avatarUrl = UserSession.userInfo?.avatar.orEmpty(),
            linkedActivity = plan.linkedActivity,
            trailingActionIcon = Icons.Filled.Add,
            heightMode = TripPlanSummaryCardHeightMode.TitleAdaptive,
            modifier = Modifier
                .padding(vertical = 8.dp)
                .alpha(if (enabled) 1f else 0.55f),
            onClick = remember(enabled, plan, onPlanClick) {
                // The handler is rebuilt only when enabled, plan or onPlanClick change.
                // revealedPlanId is a state holder read at tap time, so it is not needed as a key.
                TripPlanCardClick(enabled, plan, onPlanClick, revealedPlanId)
            }
        )
    }
}
