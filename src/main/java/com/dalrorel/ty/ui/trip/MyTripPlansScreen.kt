/*
 * Shows the user's trip plans as a paged, pull-to-refresh list backed by MyTripPlansViewModel, and
 * picks between a skeleton placeholder, an empty state with an optional import button, or the real
 * rows. The screen collects the model's plans, paging flag, error, load phase and deleting ids as
 * Compose state, and starts loads from three places: first composition, a refreshToken change
 * above zero, and each TripPlanSyncEventBus event. Each row can be swiped left to reveal a delete
 * action, and the list lets only one row stay revealed at a time. Tapping delete stores the plan
 * in pendingDelete, and only the confirm button of the dialog that follows calls model.deletePlan.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.rememberSwipeableState
import androidx.compose.material.swipeable
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.R
import com.dalrorel.ty.data.TripPlanSyncEventBus
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.MyTripPlansViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Can run as a full screen or be embedded: showTopBar and showBackHandler let a host drop its own
 * bar and back handling. When content is given, it is rendered as the first list item in the
 * skeleton, empty and loaded states alike.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MyTripPlansScreen(
    model: MyTripPlansViewModel = viewModel(),
    onBack: () -> Unit,
    content: (@Composable () -> Unit)? = null,
    showImportButton: Boolean = false,
    showTopBar: Boolean = true,
    showBackHandler: Boolean = true,
    useDarkBackground: Boolean = false,
    refreshToken: Long = 0L,
    onSelect: (TripPlanSummary) -> Unit = {},
    onImport: (() -> Unit)? = null
) {
    val plans by model.plans.collectAsState()
    val hasMore by model.hasMore.collectAsState()
    val errorMsg by model.errorMessage.collectAsState()
    val loadPhase by model.loadPhase.collectAsState()
    val deletingIds by model.deletingIds.collectAsState()
    // initialLoading needs both the Initial phase and an empty list, so plans already held by the
    // model render as rows rather than skeletons during an initial load.
    val isRefreshing = loadPhase == MyTripPlansViewModel.LoadPhase.Refreshing
    val initialLoading = loadPhase == MyTripPlansViewModel.LoadPhase.Initial && plans.isEmpty()
    val loadingMore = loadPhase == MyTripPlansViewModel.LoadPhase.LoadingMore
    // Non-null exactly while the confirmation dialog is shown; dismiss, cancel and confirm all
    // reset it to null.
    var pendingDelete by remember { mutableStateOf<TripPlanSummary?>(null) }
    // Keyed on Unit, so this runs once each time the screen enters composition; loadIfNeeded
    // decides whether anything must actually be fetched.
    LaunchedEffect(Unit) { model.loadIfNeeded() }

    // Runs on first composition and on every change of refreshToken. The > 0 check skips the
    // default 0, so a host bumps the value (0 -> 1 -> 2) to force a refresh, and passing the same
    // value again does nothing.
    LaunchedEffect(refreshToken) {
        if (refreshToken > 0L) {
            model.refresh()
        }
    }

    // Keep the list in sync with plan changes made on other screens
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen stays composed; every event causes a full
        // refresh, not a targeted update.
        TripPlanSyncEventBus.events.collect {
            model.refresh()
        }
    }

    // Embedding hosts can turn this off so back presses reach their own handler instead of onBack.
    if (showBackHandler) {
        BackHandler(onBack = onBack)
    }

    // The refreshing flag comes from loadPhase, so the indicator stays until the model leaves
    // Refreshing, not until onRefresh returns.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { model.refresh() }
    )
    val pageBackground = if (useDarkBackground) ThemeColor.bg else ThemeColor.shopBg
    val contentTopPad = if (useDarkBackground) 12.dp else 8.dp
    // The dark variant uses 12/96 dp of top/bottom list padding instead of 8/24 dp; the same
    // values are passed to all three list states so switching state does not move the content.
    val contentBottomPad = if (useDarkBackground) 96.dp else 24.dp

    // Shared by both layouts so the Scaffold branch can pass its inner padding while the bare
    // branch uses none.
    @Composable
    fun ScreenContent(padding: PaddingValues = PaddingValues()) {
        // pullRefresh wraps whichever of the three states is shown, so each of them accepts the
        // pull gesture.
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(pageBackground).pullRefresh(pullRefreshState)) {
            if (initialLoading) {
                TripPlanSkeletonList(
                    headerContent = content,
                    contentTopPad = contentTopPad,
                    contentBottomPad = contentBottomPad
                )
            } else if (plans.isEmpty()) {
                TripPlanEmptyList(
                    headerContent = content,
                    showImportButton = showImportButton,
                    onImport = onImport,
                    contentTopPad = contentTopPad,
                    contentBottomPad = contentBottomPad
                )
            } else {
                // remember(model) keeps the same lambda instance across recompositions;
                // requestDelete needs no key because it only writes the pendingDelete state.
                val loadMore = remember(model) { { p: TripPlanSummary -> model.loadMoreIfNeeded(p) } }
                val requestDelete = remember { { p: TripPlanSummary -> pendingDelete = p } }
                TripPlanListContent(
                    plans = plans,
                    deletingIds = deletingIds,
                    headerContent = content,
                    hasMore = hasMore,
                    isLoadingMore = loadingMore,
                    errorText = errorMsg,
                    onLoadMore = loadMore,
                    onSelect = onSelect,
                    onDeleteRequest = requestDelete,
                    showTopDivider = !useDarkBackground,
                    contentTopPad = contentTopPad,
                    contentBottomPad = contentBottomPad
                )
            }
            // Drawn after the list so it sits above it at the top centre.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = ThemeColor.surface,
                contentColor = ThemeColor.font,
                scale = false
            )
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(pageBackground),
        contentAlignment = Alignment.TopStart
    ) {
        if (showTopBar) {
            // Zero contentWindowInsets means the padding passed to ScreenContent covers only the
            // top bar, not system bars.
            Scaffold(
                containerColor = pageBackground,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
                topBar = {
                    TopAppBar(
                        title = ComposableSingletonsMyTripPlansScreenKt.`lambda$-335757083`,
                        navigationIcon = {
                            IconButton(onClick = onBack, content = ComposableSingletonsMyTripPlansScreenKt.`lambda$572413286`)
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color.Transparent,
                            titleContentColor = ThemeColor.font
                        )
                    )
                }
            ) { padding ->
                ScreenContent(padding)
            }
        } else {
            ScreenContent()
        }

        // Placed in the outer Box, outside Scaffold, so the dialog appears in both top-bar modes.
        // A blank or whitespace-only title falls back to a fixed placeholder name. Confirm clears
        // pendingDelete before calling deletePlan, so the dialog closes at once and the row's
        // in-progress look then comes from model.deletingIds.
        pendingDelete?.let { target ->
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                title = ComposableSingletonsMyTripPlansScreenKt.`lambda$1532213584`,
                text = {
                    val title = target.title.trim().ifBlank { "未命名行程" }
                    Text(text = "删除“$title”后不可恢复。", color = ThemeColor.fontt)
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingDelete = null
                            model.deletePlan(target)
                        },
                        content = ComposableSingletonsMyTripPlansScreenKt.`lambda$1840679287`
                    )
                },
                dismissButton = { TextButton(onClick = { pendingDelete = null }, content = ComposableSingletonsMyTripPlansScreenKt.`lambda$-1485014347`) },
                containerColor = ThemeColor.surface,
                properties = DialogProperties(dismissOnClickOutside = true)
            )
        }
    }
}

/**
 * Same padding and header item as the real list, so the header does not jump when data arrives.
 */
@Composable
private fun TripPlanSkeletonList(
    headerContent: (@Composable () -> Unit)?,
    contentTopPad: Dp,
    contentBottomPad: Dp
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = contentTopPad, bottom = contentBottomPad)
    ) {
        if (headerContent != null) {
            item { headerContent() }
        }
        // Always three placeholder rows, whatever the expected list size.
        items(3, itemContent = ComposableSingletonsMyTripPlansScreenKt.`lambda$1145717415`)
    }
}

/**
 * Keeps the header and the same padding as the loaded list, followed by a single empty-state item.
 */
@Composable
private fun TripPlanEmptyList(
    headerContent: (@Composable () -> Unit)?,
    showImportButton: Boolean,
    onImport: (() -> Unit)?,
    contentTopPad: Dp,
    contentBottomPad: Dp
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = contentTopPad, bottom = contentBottomPad)
    ) {
        if (headerContent != null) {
            item { headerContent() }
        }
        item {
            TripPlanEmptyState(showImportButton = showImportButton, onImport = onImport)
        }
    }
}

/**
 * Renders the loaded rows plus footer items in order: header, plan rows, loading footer,
 * end-of-list footer, then the error line.
 */
@Composable
private fun TripPlanListContent(
    plans: List<TripPlanSummary>,
    deletingIds: Set<Long>,
    headerContent: (@Composable () -> Unit)?,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    errorText: String?,
    onLoadMore: (TripPlanSummary) -> Unit,
    onSelect: (TripPlanSummary) -> Unit,
    onDeleteRequest: (TripPlanSummary) -> Unit,
    showTopDivider: Boolean,
    contentTopPad: Dp,
    contentBottomPad: Dp
) {
    // Id of the row whose delete action is currently revealed
    val revealedPlanId = remember { mutableStateOf<Long?>(null) }
    // The delegate is used for reads and writes here, while the state object itself is handed to
    // TripPlanCardContent.
    var revealedId by revealedPlanId
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = contentTopPad, bottom = contentBottomPad),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        if (headerContent != null) {
            item { headerContent() }
        }
        // Keying by id keeps each row's swipe state and measured sizes attached to its plan when
        // rows are inserted or removed; LazyColumn requires these ids to be unique.
        items(plans, key = { it.id }) { plan ->
            val deleting = deletingIds.contains(plan.id)
            // A plan in deletingIds gets a disabled row: no swipe, no action layer, and
            // enabled=false passed to the card.
            TripPlanSwipeRevealRow(
                rowId = plan.id,
                enabled = !deleting,
                isRevealed = revealedId == plan.id,
                onRevealChange = { revealed ->
                    if (revealed) {
                        // Revealing a row takes ownership, which closes any other revealed row
                        // through its isRevealed becoming false.
                        revealedId = plan.id
                    } else if (revealedId == plan.id) {
                        // Clears only if this row still owns the reveal. Example: A is open, B is
                        // swiped open so revealedId becomes B; A then animates shut and reports
                        // false, but revealedId stays B.
                        revealedId = null
                    }
                },
                onDelete = { onDeleteRequest(plan) },
                content = {
                    TripPlanCardContent(plan, !deleting, onSelect, revealedPlanId)()
                    if (showTopDivider) {
                        HorizontalDivider(color = ThemeColor.border, thickness = 1.dp)
                    }
                }
            )
            // Each composed row launches onLoadMore once per id while more pages exist and nothing
            // is loading; the model decides from the passed plan whether to fetch. When
            // isLoadingMore turns back to false, the effects of visible rows are added again and
            // fire again.
            if (hasMore && !isLoadingMore) {
                LaunchedEffect(plan.id) {
                    onLoadMore(plan)
                }
            }
        }
        // Footer shown while the next page is loading.
        if (isLoadingMore) {
            item(content = ComposableSingletonsMyTripPlansScreenKt.`lambda$1929691916`)
        }
        // End-of-list footer once paging is finished and at least one plan exists.
        if (!hasMore && plans.isNotEmpty()) {
            item(content = ComposableSingletonsMyTripPlansScreenKt.`lambda$1371707853`)
        }
        // Null or blank errors add no item; otherwise the message is the last item in the list.
        if (!errorText.isNullOrBlank()) {
            item {
                Text(
                    text = errorText,
                    color = ThemeColor.fontt,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}

/**
 * Two layers in a clipped Box: a delete action behind, and the content in front, shifted by the
 * swipe offset. Swiping is switched off until the action row has been measured, because the open
 * anchor is its measured width. The row reports settled state through onRevealChange and closes
 * itself when the parent sets isRevealed to false.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun TripPlanSwipeRevealRow(
    rowId: Long,
    enabled: Boolean,
    isRevealed: Boolean,
    onRevealChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    // One child in the action Row, so its measured width is this 88 dp in pixels, e.g. 264 px at
    // density 3.
    val actionWidth = 88.dp
    val swipeState = rememberSwipeableState(initialValue = 0)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Keyed on rowId so measurements reset if this slot shows a different plan.
    var actionsWidthPx by remember(rowId) { mutableStateOf(0f) }
    var rowHeightPx by remember(rowId) { mutableStateOf(0) }
    // Until the outer box has been measured, the action layer uses a 108 dp height.
    val rowHeight = if (rowHeightPx > 0) with(density) { rowHeightPx.toDp() } else 108.dp

    // Anchor 0 is the closed row, anchor 1 reveals the delete action
    val anchors = remember(actionsWidthPx) {
        // With the width unknown, only the closed anchor exists.
        if (actionsWidthPx > 0f) mapOf(0f to 0, -actionsWidthPx to 1) else mapOf(0f to 0)
    }
    // A disabled row is drawn at offset 0 whatever the swipe state holds.
    val offsetPx = if (enabled) swipeState.offset.value else 0f
    // Fraction of the way open. With a 264 px width, offset -132 gives 0.5; offsets past either
    // end clamp to 0 or 1.
    val actionUnlockProgress = if (actionsWidthPx <= 0f) 0f else (-offsetPx / actionsWidthPx).coerceIn(0f, 1f)
    // Actions start pushed right by their own width, clipped off-screen. At offset -264 with width
    // 264 they land at 0, flush with the right edge.
    val actionsOffsetPx = if (enabled) actionsWidthPx + offsetPx else actionsWidthPx

    // Snaps shut without animation when the row becomes disabled, for example while its plan is
    // being deleted.
    LaunchedEffect(enabled) {
        if (!enabled && swipeState.currentValue != 0) {
            swipeState.snapTo(0)
        }
    }
    // Closes this row with animation when the parent moves the reveal to another row.
    LaunchedEffect(isRevealed) {
        if (!isRevealed && swipeState.currentValue != 0) {
            swipeState.animateTo(0)
        }
    }
    // Also fires with false on first composition; the owner check in onRevealChange makes that
    // harmless.
    LaunchedEffect(swipeState.currentValue) {
        onRevealChange(swipeState.currentValue == 1)
    }

    // The outer height follows the content layer, so measuring it here sizes the action background
    // to the card. clipToBounds hides the actions while they sit off to the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .onGloballyPositioned { coords ->
                rowHeightPx = coords.size.height
            }
    ) {
        // The action layer is composed only for enabled rows.
        if (enabled) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Slides in with the content and fades from 0 to 1 as the row opens.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(vertical = 8.dp)
                        .offset { IntOffset(actionsOffsetPx.roundToInt(), 0) }
                        .alpha(actionUnlockProgress)
                        .onGloballyPositioned { coords ->
                            actionsWidthPx = coords.size.width.toFloat()
                        },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Requests the delete and closes the row at the same time, so the row is
                    // already shut if the dialog is cancelled.
                    TripPlanDeleteSwipeAction(
                        width = actionWidth,
                        actionUnlockProgress = actionUnlockProgress,
                        onClick = {
                            onDelete()
                            scope.launch { swipeState.animateTo(0) }
                        }
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetPx.roundToInt(), 0) }
                .then(
                    if (enabled && actionsWidthPx > 0f) {
                        // Attached only once the action width is known. A 0.35 fractional
                        // threshold means a release past 35% of the anchor gap settles on the
                        // other anchor, e.g. about 92 px of 264.
                        Modifier.swipeable(
                            state = swipeState,
                            anchors = anchors,
                            orientation = Orientation.Horizontal,
                            thresholds = { _, _ -> FractionalThreshold(0.35f) }
                        )
                    } else {
                        Modifier
                    }
                )
        ) {
            content()
            // Tapping a revealed row closes it instead of opening the plan
            if (enabled && swipeState.currentValue == 1) {
                // While the row is open, this overlay catches taps so they close the row instead
                // of reaching the card.
                Box(
                    modifier = Modifier.fillMaxSize().clickable {
                        scope.launch { swipeState.animateTo(0) }
                    }
                )
            }
        }
    }
}

/**
 * Its alpha is applied again inside the parent Row's alpha, so the visible opacity is the progress
 * squared: 0.5 open shows at 0.25.
 */
@Composable
private fun TripPlanDeleteSwipeAction(
    width: Dp,
    actionUnlockProgress: Float,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .alpha(actionUnlockProgress),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            painter = painterResource(R.drawable.trip_swipe_delete),
            contentDescription = null,
            tint = ThemeColor.font,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "删除",
            color = ThemeColor.font,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Centred message 60 dp below the top, with an import button only when showImportButton is true.
 */
@Composable
private fun TripPlanEmptyState(
    showImportButton: Boolean,
    onImport: (() -> Unit)?
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 60.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_activity_tab_left),
            contentDescription = null,
            modifier = Modifier.size(80.dp),
            tint = ThemeColor.fontt
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "还没有行程", color = ThemeColor.fontt, fontSize = 14.sp)
        if (showImportButton) {
            Spacer(modifier = Modifier.height(12.dp))
            // When no onImport is given, a tap shows a warning notification instead of importing.
            Button(
                onClick = {
                    if (onImport != null) {
                        onImport()
                    } else {
                        NotificationManager.showWarning("行程导入功能开发中")
                    }
                },
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeColor.accent,
                    contentColor = ThemeColor.fonts
                ),
                contentPadding = PaddingValues(horizontal = 22.dp, vertical = 0.dp),
                content = ComposableSingletonsMyTripPlansScreenKt.`lambda$652732709`
            )
        }
    }
}
