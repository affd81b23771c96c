/*
 * Builds the per-index content lambda for a lazy timeline list. Each index is looked up in the
 * shared items list, so it must be within its bounds. The item then renders as either a trip plan
 * summary card or an edit-request card. Both card types write the plan to open into the caller's
 * selectedPlanId state. Accept and reject are forwarded to the view model.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import com.dalrorel.ty.viewmodel.TripPlanNotificationsViewModel

// 时间线列表的条目内容：行程卡片或编辑请求卡片
internal fun ItemContent(
    items: List<TripPlanNotificationsViewModel.TimelineItem>,
    viewModel: TripPlanNotificationsViewModel,
    selectedPlanId: MutableLongState,
    handlingIds: State<Set<Long>>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val item = items[i]
        when (item) {
            is TripPlanNotificationsViewModel.TimelineItem.Plan -> {
                                // Counts are clamped before formatting, so a dayCount of 0 and a
                                // nightCount of -1 display as "1天0晚". A missing user gives an
                                // empty avatar URL. The plan id also supplies the card seed
                                // through toInt().
                                TripPlanSummaryCard(
                                    title = item.value.title,
                                    durationText = "${item.value.dayCount.coerceAtLeast(1)}天${item.value.nightCount.coerceAtLeast(0)}晚",
                                    placesText = "${item.value.placeCount.coerceAtLeast(0)}个地点",
                                    coverImageUrl = item.value.coverImageUrl,
                                    seed = item.value.id.toInt(),
                                    tripPlanId = item.value.id,
                                    avatarUrl = item.value.user?.avatar ?: "",
                                    linkedActivity = item.value.linkedActivity,
                                    heightMode = TripPlanSummaryCardHeightMode.TitleAdaptive,
                                    onClick = { selectedPlanId.longValue = item.value.id },
                                )
            }
            is TripPlanNotificationsViewModel.TimelineItem.EditRequest -> {
                                val me = item
                                // isHandling is read from handlingIds each time this runs. Opening
                                // the plan only sets selectedPlanId when the request has a plan
                                // with a positive id; a null plan becomes 0 and the click is
                                // ignored.
                                TripPlanEditRequestCard(
                                    item = me.value,
                                    isHandling = handlingIds.value.contains(me.value.id),
                                    onOpenPlan = {
                                        val pid = me.value.plan?.id ?: 0L
                                        if (pid > 0L) selectedPlanId.longValue = pid
                                    },
                                    onAccept = { viewModel.accept(me.value) },
                                    onReject = { viewModel.reject(me.value) },
                                )
            }
        }
}
