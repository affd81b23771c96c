/*
 * Renders a profile-page preview of the user's active join orders from the state flows of
 * MyActiveJoinListViewModel. The public composable collects items, hasMore, errorMessage and
 * loadPhase. It starts a load or refresh keyed on refreshToken, then picks one of three layouts:
 * three skeleton cards, the populated list, or an empty state with a refresh button. While the
 * tail of the list is being composed it asks the view model for the next page. ActiveJoinOrderCard
 * adds click and dimming rules to the shared card, and ActiveJoinOrderSkeletonCard draws
 * placeholder blocks.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.MyActiveJoinListItem
import com.dalrorel.ty.ui.active.MyActiveJoinCard
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.MyActiveJoinListViewModel

/**
 * refreshToken selects the load mode: any value of 0 or below calls loadIfNeeded, a positive value
 * forces refresh. The parent changes the token to request another reload.
 */
@Composable
fun ActiveJoinOrdersPreviewView(
    onOrderClick: (jid: String) -> Unit,
    refreshToken: Long = 0L,
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so loaded items
    // and paging state persist across recompositions of this view.
    val vm = viewModel<MyActiveJoinListViewModel>()
    val items by vm.items.collectAsState()
    val hasMore by vm.hasMore.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    val loadPhase by vm.loadPhase.collectAsState()

    // 仅在首次加载且尚无数据时显示骨架屏。
    val isInitialLoading = loadPhase == MyActiveJoinListViewModel.LoadPhase.Initial && items.isEmpty()
    // While a page is loading, no further loadMore effects are composed and the footer spinner is
    // shown.
    val isLoadingMore = loadPhase == MyActiveJoinListViewModel.LoadPhase.LoadingMore

    // Keyed on refreshToken, so it runs on first composition and again on every token change. For
    // example, 0 on entry calls loadIfNeeded, and a later bump to 1 and then 2 refreshes twice.
    LaunchedEffect(refreshToken) {
        if (refreshToken > 0L) vm.refresh() else vm.loadIfNeeded()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Branches are checked in order. Initial phase with existing items goes to the list, and a
        // non-Initial phase with no items falls through to the empty state.
        when {
            isInitialLoading -> {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    repeat(3) { ActiveJoinOrderSkeletonCard() }
                }
            }

            items.isNotEmpty() -> {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Clicks are forwarded only for positive jids, and the id is passed to
                    // onOrderClick as a string.
                    items.forEachIndexed { index, item ->
                        ActiveJoinOrderCard(
                            item = item,
                            onClick = { if (item.jid > 0L) onOrderClick(item.jid.toString()) },
                        )
                        // Each of the last three items composes an effect keyed on its own jid.
                        // For example, with 10 items, indices 7, 8 and 9 qualify. After the next
                        // page arrives, the new tail items bring new keys and trigger again.
                        if (hasMore && !isLoadingMore && index >= items.size - 3) {
                            LaunchedEffect(item.jid) { vm.loadMore() }
                        }
                    }
                    if (isLoadingMore) {
                        LoadingFooter()
                    }
                    // A non-blank error is shown under the list, so items already loaded stay
                    // visible when a later page fails.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { msg ->
                        Text(
                            text = msg,
                            color = ThemeColor.fontSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    // The END marker appears only once the view model reports no further pages.
                    if (!hasMore && items.isNotEmpty()) {
                        Text(
                            text = "END",
                            color = ThemeColor.fontSecondary.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                        )
                    }
                }
            }

            else -> {
                // Reached whenever there are no items outside the initial skeleton phase, for
                // example after an empty result or a failed first load.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    UnifiedEmptyStateIcon(modifier = Modifier.size(30.dp))
                    Text(
                        text = "暂无报名订单",
                        color = ThemeColor.fontSecondary,
                        fontSize = 12.sp,
                    )
                    // The error is capped at two lines with an ellipsis so the refresh button
                    // stays in a predictable place.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { msg ->
                        Text(
                            text = msg,
                            color = ThemeColor.fontSecondary,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Calls refresh, not loadIfNeeded, so a retry is made even after a completed
                    // empty load.
                    Button(
                        onClick = { vm.refresh() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThemeColor.accent,
                            contentColor = ThemeColor.fonts,
                        ),
                    ) { Text("刷新") }
                }
            }
        }
    }
}

/**
 * Items whose jid is 0 or below are drawn at 55% opacity and made non-clickable, matching the
 * guard in the caller's onClick.
 */
@Composable
private fun ActiveJoinOrderCard(
    item: MyActiveJoinListItem,
    onClick: () -> Unit,
) {
    MyActiveJoinCard(
        item = item,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.jid > 0L, onClick = onClick)
            .alpha(if (item.jid > 0L) 1f else 0.55f),
    )
}

@Composable
private fun ActiveJoinOrderSkeletonCard() {
    // The card background uses the surface colour, and the bars use skeletonPrimary at reduced
    // alpha so they read as placeholders.
    val base = ThemeColor.surface
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(base, RoundedCornerShape(16.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The 92dp rounded square stands in for the card's thumbnail.
            Spacer(
                modifier = Modifier
                    .size(92.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f)),
            )
            // weight(1f) gives this column the width left after the thumbnail and the 12dp gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A 999dp corner radius is far larger than the 14dp height, which clamps the
                    // shape into a pill.
                    Spacer(modifier = Modifier
                        .weight(1f)
                        .height(14.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(ThemeColor.skeletonPrimary.copy(alpha = 0.55f))
                    )
                    Spacer(modifier = Modifier
                        .size(width = 64.dp, height = 12.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(ThemeColor.skeletonPrimary.copy(alpha = 0.45f))
                    )
                }
                Spacer(modifier = Modifier
                    .fillMaxWidth()
                    .height(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.50f))
                )
                // Fractional widths of 72% and then 50% make the last two bars shorter, like
                // ragged lines of text.
                Spacer(modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .height(12.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.45f))
                )
                Spacer(modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .height(12.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.45f))
                )
            }
        }
    }
}
