/*
 * Shows a screen of trip-plan notifications: it reads plans, edit requests, loading, error and
 * in-progress request ids from TripPlanNotificationsViewModel as Compose state and turns them into
 * a timeline list. The screen asks the view model to load on entry and supports pull-to-refresh.
 * It switches between a skeleton list, an empty or error message, and the timeline. A selected
 * plan id held in local state replaces the whole screen with the public plan detail, and going
 * back from there resets it to zero. Edit-request cards show who asked, when, and the request
 * state, and offer reject and accept buttons only while a request is pending and the plan is not
 * full.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.TripPlanEditRequestItem
import com.dalrorel.ty.data.api.TripPlanInvitePlanCard
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.TripPlanNotificationsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onBack runs from the top bar's navigation icon. The view model defaults to the one scoped to the
 * nearest ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun TripPlanNotificationsScreen(
    onBack: () -> Unit,
    viewModel: TripPlanNotificationsViewModel = viewModel()
) {
    val plans by viewModel.latestPlans.collectAsState()
    val editRequests by viewModel.editRequests.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // Kept as a State object rather than a delegated value, so the holder itself, not a snapshot,
    // can be handed to the item content below.
    val handlingRequestIdsState = viewModel.handlingRequestIds.collectAsState()
    // Zero means no plan is selected, and any positive id opens that plan's detail. remember keeps
    // the id across recompositions but not across configuration changes.
    val selectedPlanIdState = remember { mutableLongStateOf(0L) }
    var selectedPlanId by selectedPlanIdState
    // A selected plan replaces the notification list with its detail screen
    if (selectedPlanId > 0L) {
        TripPlanPublicDetailScreen(
            planId = selectedPlanId,
            onBack = { selectedPlanId = 0L }
        )
        // Returning early skips the list, the load effect and the refresh state while the detail
        // is shown. They are set up again when the id goes back to zero.
        return
    }

    // The view model builds the merged list. Keying remember on plans and editRequests re-reads it
    // only when either collected value changes, so other state updates reuse the last list.
    val timelineItems = remember(plans, editRequests) {
        viewModel.timelineItems
    }

    // Keyed on Unit, this runs each time the list part enters composition, including after
    // returning from a plan detail.
    LaunchedEffect(Unit) {
        viewModel.loadIfNeeded()
    }

    BackHandler(enabled = false) { onBack() }

    // The refresh spinner shows only when a load runs over existing items. A first load with
    // nothing to show uses the skeleton list instead, so the two never appear together.
    val isPullRefreshing = isLoading && timelineItems.isNotEmpty()
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isPullRefreshing,
        onRefresh = { viewModel.refresh() }
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.shopBg)
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = ComposableSingletonsTripPlanNotificationsScreenKt.titleLambda,
                    navigationIcon = {
                        IconButton(onClick = onBack, content = ComposableSingletonsTripPlanNotificationsScreenKt.backArrowLambda)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        titleContentColor = ThemeColor.font
                    )
                )
            },
            containerColor = ThemeColor.shopBg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .pullRefresh(pullRefreshState)
            ) {
                // Branch order matters. Loading with no items shows placeholders, and a finished
                // load with no items shows the empty or error state. Once there are items, the
                // list is shown even if an error is set.
                if (isLoading && timelineItems.isEmpty()) {
                    TripPlanNotificationsSkeletonList()
                } else if (timelineItems.isEmpty()) {
                    TripPlanNotificationsEmptyState(errorMessage = errorMessage)
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            top = 12.dp,
                            end = 16.dp,
                            bottom = 100.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        // Each row is keyed by the item's stableId, so rows keep their state when
                        // the list reorders or refreshes. The view model and the selected-plan and
                        // handling-id state holders are passed to the item content.
                        items(
                            count = timelineItems.size,
                            key = KeyAt({ (it as TripPlanNotificationsViewModel.TimelineItem).stableId }, timelineItems),
                            contentType = ContentTypeAt({ null }, timelineItems),
                            itemContent = ItemContent(timelineItems, viewModel, selectedPlanIdState, handlingRequestIdsState)
                        )

                        // With items present, an error appears as a small footer after them
                        // instead of replacing the list, so earlier results stay visible after a
                        // failed refresh.
                        if (!errorMessage.isNullOrBlank()) {
                            item {
                                Text(
                                    text = errorMessage ?: "",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = ThemeColor.fontSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                // Drawn last inside the Box, so it sits above the list at the top centre. With
                // scale off, it slides in at full size.
                PullRefreshIndicator(
                    refreshing = isPullRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = ThemeColor.font,
                    backgroundColor = ThemeColor.surface,
                    scale = false
                )
            }
        }
    }
}

/**
 * Placeholder list with two skeleton summary rows. It uses the same horizontal padding and spacing
 * as the real list, so the layout does not jump when data arrives.
 */
@Composable
private fun TripPlanNotificationsSkeletonList() {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 12.dp,
            end = 16.dp,
            bottom = 24.dp
        ),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        items(2, itemContent = ComposableSingletonsTripPlanNotificationsScreenKt.summarySkeletonLambda)
    }
}

@Composable
private fun TripPlanNotificationsEmptyState(errorMessage: String?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The title depends only on whether errorMessage is blank. Null or blank gives the
        // no-updates text, and anything else gives the load-failed title followed by the message
        // itself.
        Text(
            text = if (errorMessage.isNullOrBlank()) "暂无行程动态" else "加载失败",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = ThemeColor.font
        )
        if (!errorMessage.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = errorMessage,
                fontSize = 13.sp,
                color = ThemeColor.fontSecondary
            )
        }
    }
}

/**
 * Card for one edit request. The caller supplies isHandling and the three callbacks, and this
 * composable only decides what to show and which buttons are live.
 */
@Composable
internal fun TripPlanEditRequestCard(
    item: TripPlanEditRequestItem,
    isHandling: Boolean,
    onOpenPlan: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    val requester = item.requester
    // The name falls back in order. It uses the trimmed uname if that is non-blank; otherwise the
    // user prefix plus uid when uid is positive (uid 42 gives 用户42); otherwise a generic label. A
    // null requester follows the same path with uid 0.
    val displayName = requester?.uname?.trim().orEmpty().ifBlank {
        val uid = requester?.uid ?: 0L
        if (uid > 0L) "用户$uid" else "有用户"
    }
    // createdAt is in seconds, so it is multiplied by 1000 for Date; for example, 90 becomes 90000
    // ms. Zero or negative values give an empty string, which hides the label. Formatting uses the
    // device locale and time zone and is recomputed only when createdAt changes.
    val createdText = remember(item.createdAt) {
        if (item.createdAt <= 0) ""
        else {
            val fmt = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
            fmt.format(Date(item.createdAt * 1000L))
        }
    }
    val isPending = item.status == "pending"
    // Inside the button row below, isPending is true and isFull is false, so there this reduces to
    // isHandling.
    val actionsDisabled = isHandling || item.isFull || !isPending
    // isFull is checked first, so a full plan shows the full label whatever its status. Any status
    // outside the four named ones falls back to the pending label, but isPending stays false,
    // which gives a grey badge and no buttons.
    val statusText = when {
        item.isFull -> "已满"
        item.status == "accepted" -> "已通过"
        item.status == "rejected" -> "已拒绝"
        item.status == "expired" -> "已过期"
        else -> "待处理"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColor.surface)
            .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both avatar branches are 40 dp circles, so the name column lines up whether or not
            // an image URL exists.
            val avatarUrl = requester?.resolvedAvatar
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = displayName,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(ThemeColor.bgs.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        tint = ThemeColor.fontSecondary
                    )
                }
            }
            Spacer(modifier = Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeColor.font
                )
                Text(
                    text = "申请编辑该行程",
                    fontSize = 12.sp,
                    color = ThemeColor.fontSecondary
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                if (createdText.isNotBlank()) {
                    Text(
                        text = createdText,
                        fontSize = 11.sp,
                        color = ThemeColor.fontSecondary
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                // Badge colour follows isPending, not statusText. A pending request on a full plan
                // therefore shows the full label on the accent tint.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isPending) {
                                ThemeColor.accent.copy(alpha = 0.12f)
                            } else {
                                ThemeColor.bgs.copy(alpha = 0.7f)
                            }
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = statusText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (isPending) ThemeColor.accent else ThemeColor.fontSecondary
                    )
                }
            }
        }

        // The plan preview is optional. With no plan, the card shows only the header and, if still
        // actionable, the buttons.
        item.plan?.let { plan ->
            TripPlanInvitePlanCardView(card = plan, onClick = onOpenPlan)
        }

        // Buttons appear only for a pending request on a plan that is not full. In every other
        // state the badge is the only status cue.
        if (isPending && !item.isFull) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                TripPlanRequestActionButton(
                    modifier = Modifier.weight(1f),
                    text = "拒绝",
                    containerColor = ThemeColor.bgs.copy(alpha = 0.7f),
                    contentColor = ThemeColor.fontSecondary,
                    enabled = !actionsDisabled,
                    loading = false,
                    onClick = onReject
                )
                // One isHandling flag covers both actions. Both buttons are disabled while
                // handling, and the spinner always appears on accept, whichever button was
                // pressed.
                TripPlanRequestActionButton(
                    modifier = Modifier.weight(1f),
                    text = "同意",
                    containerColor = ThemeColor.accent.copy(alpha = 0.12f),
                    contentColor = ThemeColor.accent,
                    enabled = !actionsDisabled,
                    loading = isHandling,
                    onClick = onAccept
                )
            }
        }
    }
}

/**
 * Maps the API plan card onto the shared summary card. Days are clamped to at least 1 and nights
 * and places to at least 0, so dayCount 0 with nightCount -1 reads 1天0晚. The id is passed both
 * positionally as an Int and as tripPlanId.
 */
@Composable
private fun TripPlanInvitePlanCardView(
    card: TripPlanInvitePlanCard,
    onClick: () -> Unit
) {
    TripPlanSummaryCard(
        card.title,
        "${card.dayCount.coerceAtLeast(1)}天${card.nightCount.coerceAtLeast(0)}晚",
        "${card.placeCount.coerceAtLeast(0)}个地点",
        card.normalizedCoverImageUrl,
        card.id.toInt(),
        tripPlanId = card.id,
        avatarUrl = card.user?.avatar.orEmpty(),
        heightMode = TripPlanSummaryCardHeightMode.TitleAdaptive,
        onClick = { onClick() }
    )
}

/**
 * The fixed 36 dp height keeps the button the same size when loading swaps the text for a 16 dp
 * indicator in the same content colour. With enabled false, the Surface ignores clicks.
 */
@Composable
private fun TripPlanRequestActionButton(
    modifier: Modifier = Modifier,
    text: String,
    containerColor: Color,
    contentColor: Color,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        color = containerColor
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            contentAlignment = Alignment.Center
        ) {
            if (loading) {
                TyLoadingIndicator(
                    modifier = Modifier.size(16.dp),
                    color = contentColor,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
