/*
 * Draws one trip plan as a summary card, overlays a check icon when it is the caller's selected
 * plan, and drives paging. Clicks go back through onTripPlanSelected, so the caller owns the
 * selection. Paging reads the loaded list, the has-more flag and the load phase from caller-held
 * State, and calls loadMore only from the last loaded row while loading is idle.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.trip.TripPlanSummaryCard
import com.dalrorel.ty.ui.trip.TripPlanSummaryCardHeightMode
import com.dalrorel.ty.viewmodel.PublicTripPlansViewModel

// Row content of the trip plan picker list; asks for the next page once the last item is shown.
@Composable
fun LazyItemScope.TripPlanPickerItem(
    items: List<TripPlanSummary>,
    index: Int,
    tripPlansDelegate: State<List<TripPlanSummary>>,
    tripHasMoreDelegate: State<Boolean>,
    tripPhaseDelegate: State<PublicTripPlansViewModel.LoadPhase>,
    tripViewModel: PublicTripPlansViewModel,
    selectedTripPlan: TripPlanSummary?,
    onTripPlanSelected: (TripPlanSummary) -> Unit
) {
                    // index must be valid in items, while the last-row check below uses the
                    // delegate's list instead.
                    val trip = items[index]
                    Box {
                        // Duration shows the day count, e.g. 3 gives "3天行程", while 0 or less falls
                        // back to "行程"; the Long id is converted to Int for the seed.
                        TripPlanSummaryCard(
                            title = trip.title,
                            durationText = "${trip.dayCount.takeIf { it > 0 }?.let { "${it}天行程" } ?: "行程"}",
                            placesText = "",
                            coverImageUrl = trip.coverImageUrl,
                            seed = trip.id.toInt(),
                            tripPlanId = trip.id,
                            avatarUrl = trip.user?.avatar ?: "",
                            linkedActivity = trip.linkedActivity,
                            linkedActivityStatusText = trip.linkedActivity?.acvstatTxt,
                            heightMode = TripPlanSummaryCardHeightMode.TitleAdaptive,
                            onClick = { onTripPlanSelected(trip) }
                        )
                        // Matching by id means another instance of the same plan still shows the
                        // check.
                        if (selectedTripPlan?.id == trip.id) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = "已选",
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(14.dp)
                                    .size(22.dp),
                                tint = ThemeColor.accent
                            )
                        }
                    }
                    // With 20 loaded plans only index 19 qualifies, and only while more pages
                    // exist and no load is running.
                    if (
                        index == tripPlansDelegate.value.lastIndex &&
                        tripHasMoreDelegate.value &&
                        tripPhaseDelegate.value == PublicTripPlansViewModel.LoadPhase.Idle
                    ) {
                        // Keys relaunch the effect when the phase or has-more flag changes, e.g.
                        // when loading returns to Idle and this row is still last.
                        LaunchedEffect(index, tripHasMoreDelegate.value, tripPhaseDelegate.value) {
                            tripViewModel.loadMore()
                        }
                    }
}
