/*
 * Shows a refreshable, paged list of public trip plan summaries backed by
 * PublicTripPlansViewModel. The screen collects the model's flows (plans, hasMore, errorMessage,
 * loadPhase) and derives from the load phase whether to show skeleton rows, an empty message or
 * the real list. A first load is asked for once when the screen appears, pull-to-refresh calls
 * refresh, and each rendered card may ask the model for the next page. Taps and back presses go to
 * the caller's callbacks.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.PublicTripPlansViewModel

@Composable
fun PublicTripPlansScreen(
    model: PublicTripPlansViewModel = viewModel(),
    onBack: () -> Unit,
    onPlanClick: (TripPlanSummary) -> Unit,
) {
    // Each collectAsState recomposes the screen when its flow emits, so every branch below reads
    // the model's latest values.
    val plans by model.plans.collectAsState()
    val hasMore by model.hasMore.collectAsState()
    val errorMessage by model.errorMessage.collectAsState()
    val loadPhase by model.loadPhase.collectAsState()
    val applyingIds by model.applyingIds.collectAsState()
    // All three flags come from the single loadPhase value, so at most one of refreshing, initial
    // and loading-more is true at a time.
    val isRefreshing = loadPhase == PublicTripPlansViewModel.LoadPhase.Refreshing
    // The skeleton shows only while nothing has loaded yet. An Initial phase that already has
    // plans renders the real list.
    val isInitialEmpty = loadPhase == PublicTripPlansViewModel.LoadPhase.Initial && plans.isEmpty()
    val isLoadingMore = loadPhase == PublicTripPlansViewModel.LoadPhase.LoadingMore

    // Keyed on Unit, this runs when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        model.loadIfNeeded()
    }
    // System back goes to the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)

    // The indicator's refreshing state follows the model's phase, so the spinner stays up until
    // the model leaves Refreshing.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { model.refresh() },
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.shopBg),
    ) {
        // Zero content insets mean the Scaffold adds no system-bar padding. The only offset is
        // innerPadding for the top bar.
        Scaffold(
            containerColor = ThemeColor.shopBg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            topBar = {
                TopAppBar(
                    title = { Text("特友行程") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        titleContentColor = ThemeColor.font,
                    ),
                )
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(ThemeColor.shopBg)
                    .pullRefresh(pullRefreshState),
            ) {
                // Case order matters. For example, Initial with no plans shows the skeleton, while
                // Refreshing or LoadingMore with no plans falls to the empty state.
                when {
                    isInitialEmpty -> {
                        PublicTripPlanSkeletonList()
                    }
                    plans.isEmpty() -> {
                        PublicTripPlanEmptyState()
                    }
                    else -> {
                        PublicTripPlanListContent(
                            list = plans,
                            hasMore = hasMore,
                            isLoadingMore = isLoadingMore,
                            errorMessage = errorMessage,
                            onLoadMore = { summary -> model.loadMoreIfNeeded(summary) },
                            onPlanClick = onPlanClick,
                        )
                    }
                }

                // Declared after the content inside the same Box, so the indicator draws on top of
                // the list at its top centre.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    backgroundColor = ThemeColor.surface,
                    contentColor = ThemeColor.font,
                    scale = false,
                )
            }
        }
    }
}

@Composable
private fun PublicTripPlanSkeletonList() {
    // Reuses the same side and top padding as the real list, so the placeholders line up with the
    // cards that replace them.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // Always exactly three rows, each drawn by the same shared item content.
        items(3, itemContent = ComposableSingletonsPublicTripPlansScreenKt.`lambda$1240731788`)
    }
}

@Composable
private fun PublicTripPlanEmptyState() {
    // Anchored at the top with an 80dp offset rather than centred vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 80.dp, end = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.Map,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = ThemeColor.fontt,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "暂无特友行程",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "还没有可浏览的行程分享",
            color = ThemeColor.fontt,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun PublicTripPlanListContent(
    list: List<TripPlanSummary>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    errorMessage: String?,
    onLoadMore: (TripPlanSummary) -> Unit,
    onPlanClick: (TripPlanSummary) -> Unit,
) {
    // Footer rows for loading, end of list and error are appended after the cards in that order.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by id ties each card and its effect to the plan, not its position. Coercion keeps
        // counts sane, for example dayCount 0 and nightCount -1 produce "1天0晚".
        items(list, key = { it.id }) { summary ->
            TripPlanSummaryCard(
                title = summary.title,
                durationText = "${summary.dayCount.coerceAtLeast(1)}天${summary.nightCount.coerceAtLeast(0)}晚",
                placesText = "${summary.placeCount.coerceAtLeast(0)}个地点",
                coverImageUrl = summary.coverImageUrl,
                seed = summary.id.toInt(),
                tripPlanId = summary.id,
                avatarUrl = summary.user?.avatar.orEmpty(),
                linkedActivity = summary.linkedActivity,
                heightMode = TripPlanSummaryCardHeightMode.TitleAdaptive,
                onClick = { onPlanClick(summary) },
            )

            // Reaching a rendered item asks the model whether the next page should load.
            if (hasMore && !isLoadingMore) {
                // Keyed by id, this fires once per card each time the card enters composition
                // while more pages exist and none is loading. Whether it fetches is up to
                // loadMoreIfNeeded. While loading, the effect is absent, and when loading ends,
                // cards still on screen run it again.
                LaunchedEffect(summary.id) {
                    onLoadMore(summary)
                }
            }
        }

        // The loading row appears only during LoadingMore, since isLoadingMore is derived from
        // that phase.
        if (isLoadingMore) {
            item(content = ComposableSingletonsPublicTripPlansScreenKt.`lambda$1837345397`)
        }
        // The end-of-list row needs both no further pages and at least one plan.
        if (!hasMore && list.isNotEmpty()) {
            item(content = ComposableSingletonsPublicTripPlansScreenKt.`lambda$_346841236`)
        }
        // Null or blank messages add no row. An error appears under the existing list instead of
        // replacing it.
        if (!errorMessage.isNullOrBlank()) {
            item {
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    color = ThemeColor.fontt,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
