/*
 * Renders a two-column feed of activity cards from ActiveListViewModel, with a full-width
 * recommended-trip section and a custom content slot above the cards. ActiveListScreen collects
 * the view model's flows and asks it to load when shouldLoadData is true. It then shows one of
 * three things: a skeleton, an empty state or the grid. Pull-to-refresh and the empty state's
 * button both call refresh. The grid asks for more items through loadMoreIfNeeded as cards are
 * composed, and adds loading, end and error rows from the same state. Each card builds a sized
 * image URL, a status badge and a join count through the private helpers at the end of the file.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import com.dalrorel.ty.R
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.components.CustomContentSlotHost
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.progressiveSkeletonAlpha
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.ui.trip.RecommendedTripHighlightSection
import com.dalrorel.ty.ui.trip.RecommendedTripHighlightSkeletonSection
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.ActiveListViewModel

/**
 * listState is a parameter, so a caller can pass its own state to keep the scroll position beyond
 * this composable. Clicks on trips and activities are passed unchanged to onTripClick and
 * onActiveClick.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ActiveListScreen(
    viewModel: ActiveListViewModel = viewModel(),
    listState: LazyStaggeredGridState = rememberLazyStaggeredGridState(),
    shouldLoadData: Boolean = true,
    onBack: (() -> Unit)? = null,
    onTripClick: (TripPlanSummary) -> Unit = {},
    onActiveClick: (ActiveListItem) -> Unit = {}
) {
    // Each flow is collected as Compose state, so any emission recomposes the screen and
    // recomputes the flags below.
    val activities by viewModel.activities.collectAsState()
    val recommendedTrips by viewModel.recommendedTrips.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val loadPhase by viewModel.loadPhase.collectAsState()
    val hasCompletedInitialLoad by viewModel.hasCompletedInitialLoad.collectAsState()
    // Refreshing and loading more both come from the single loadPhase value, so the two flags can
    // never be true at the same time.
    val isRefreshing = loadPhase == ActiveListViewModel.LoadPhase.Refreshing
    // The skeleton shows only before the first load finishes and while no activities are held.
    // Once any activity arrives, the grid is shown even if hasCompletedInitialLoad is still false.
    val showSkeleton = !hasCompletedInitialLoad && activities.isEmpty()
    val isLoadingMore = loadPhase == ActiveListViewModel.LoadPhase.LoadingMore

    // The effect is keyed on shouldLoadData, so it restarts whenever the flag changes.
    // loadIfNeeded runs each time the flag becomes true, including on first composition with the
    // default true; the view model decides whether a load actually starts.
    LaunchedEffect(shouldLoadData) {
        if (shouldLoadData) {
            viewModel.loadIfNeeded()
        }
    }

    // The refreshing flag follows loadPhase, so the spinner stays up until the view model leaves
    // the Refreshing phase, not just until the gesture ends.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = viewModel::refresh
    )

    // The top bar exists only when onBack is given. Zero content insets mean innerPadding carries
    // only the bar's height and adds no system-bar space.
    Scaffold(
        topBar = {
            if (onBack != null) {
                TopAppBar(
                    title = { Text(text = "活动动态", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_back_arrow),
                                contentDescription = "返回",
                                modifier = Modifier.size(20.dp),
                                tint = ThemeColor.font
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = ThemeColor.shopBg,
                        titleContentColor = ThemeColor.font
                    )
                )
            }
        },
        containerColor = ThemeColor.shopBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.shopBg)
                .padding(innerPadding)
                .pullRefresh(pullRefreshState)
        ) {
            // The branches are checked in order, so the skeleton wins over the empty state. The
            // pullRefresh modifier on the enclosing Box keeps the gesture working in all three
            // branches.
            when {
                showSkeleton -> {
                    // 首次加载完成前显示推荐行程与活动列表的骨架
                    Column(modifier = Modifier.fillMaxSize()) {
                        RecommendedTripHighlightSkeletonSection(
                            modifier = Modifier.padding(top = 16.dp, bottom = 20.dp)
                        )
                        ActiveSkeletonGrid(modifier = Modifier.fillMaxSize())
                    }
                }

                // The empty state needs the first load to be finished and both activities and
                // recommended trips to be empty. With trips but no activities, the grid still
                // shows the trip section, the slot and any error line.
                hasCompletedInitialLoad && activities.isEmpty() && recommendedTrips.isEmpty() -> {
                    // Any error message is shown under the title. The button uses the same refresh
                    // entry point as the pull gesture.
                    ActiveEmptyState(
                        message = errorMessage,
                        onRefresh = viewModel::refresh
                    )
                }

                else -> {
                    ActiveListGrid(
                        activities = activities,
                        recommendedTrips = recommendedTrips,
                        listState = listState,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        errorMessage = errorMessage,
                        onLoadMore = viewModel::loadMoreIfNeeded,
                        onTripClick = onTripClick,
                        onActiveClick = onActiveClick
                    )
                }
            }

            // The indicator is placed after the content in the Box so it draws on top, centered at
            // the top edge.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = ThemeColor.surface,
                contentColor = ThemeColor.font
            )
        }
    }
}

/**
 * Rows appear top to bottom: the trip section when trips exist, the custom slot, the activity
 * cards, then the loading, end and error rows when their conditions hold. Only the cards sit in
 * single columns; every other row spans both.
 */
@Composable
private fun ActiveListGrid(
    activities: List<ActiveListItem>,
    recommendedTrips: List<TripPlanSummary>,
    listState: LazyStaggeredGridState,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    errorMessage: String?,
    onLoadMore: (ActiveListItem) -> Unit,
    onTripClick: (TripPlanSummary) -> Unit,
    onActiveClick: (ActiveListItem) -> Unit
) {
    // Two fixed columns. The 90dp bottom padding keeps the last row and the footers 90dp above the
    // grid's bottom edge.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 12.dp,
            end = 12.dp,
            bottom = 90.dp
        ),
        verticalItemSpacing = 12.dp,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // FullLine makes the row span both columns. The whole section is left out when there are
        // no trips.
        if (recommendedTrips.isNotEmpty()) {
            item(span = StaggeredGridItemSpan.FullLine) {
                RecommendedTripHighlightSection(
                    recommendedTrips,
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 8.dp),
                    onTripClick
                )
            }
        }

        // The slot row is always present, even with no activities. In that case its bottom padding
        // drops to 0dp so it adds no gap.
        item(span = StaggeredGridItemSpan.FullLine) {
            // 推荐行程下方的自定义内容插槽
            CustomContentSlotHost(
                slotKey = "active_recommended_below",
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = if (activities.isEmpty()) 0.dp else 8.dp),
                cornerRadius = 0.dp
            )
        }

        // Cards are keyed by aid, so a card keeps its state when pages are added. aid must be
        // unique within the list, because the lazy grid rejects duplicate keys.
        items(
            items = activities,
            key = { activity -> activity.aid }
        ) { activity ->
            ActiveListCard(
                item = activity,
                onClick = { onActiveClick(activity) }
            )

            // Paging trigger: while more pages exist and none is loading, each card that enters
            // composition starts one effect that passes itself to onLoadMore. The callback decides
            // whether that item is close enough to the end. When isLoadingMore turns true the
            // effects leave composition. When it turns false again, every card still composed
            // fires the call once more.
            if (hasMore && !isLoadingMore) {
                LaunchedEffect(activity.aid) {
                    onLoadMore(activity)
                }
            }
        }

        // The loading footer follows the last card while the LoadingMore phase is active.
        if (isLoadingMore) {
            item(span = StaggeredGridItemSpan.FullLine) {
                LoadingFooter()
            }
        }

        // END appears only when paging is finished and at least one activity was loaded, so an
        // empty list shows no end marker.
        if (!hasMore && activities.isNotEmpty()) {
            item(span = StaggeredGridItemSpan.FullLine) {
                EndFooter()
            }
        }

        // A non-blank error is added as the last row even when cards are present, so it stays
        // visible below the items already loaded.
        if (!errorMessage.isNullOrBlank()) {
            item(span = StaggeredGridItemSpan.FullLine) {
                Text(
                    text = errorMessage,
                    color = ThemeColor.fontt,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}

/**
 * A card shows a 3:4 image with an optional status badge, then the title, the activity time when
 * present, and the attendee row. The whole padded card is clickable.
 */
@Composable
internal fun ActiveListCard(
    item: ActiveListItem,
    onClick: () -> Unit
) {
    // ThemeManager decides darkness from the system flag. The result picks the card fill and also
    // a stronger border alpha in dark mode.
    val isDark = ThemeManager.isDarkTheme(isSystemInDarkTheme())
    // 卡片背景与描边颜色随深浅主题变化
    val cardBackground = if (isDark) ThemeColor.bgt.copy(alpha = 0.92f) else ThemeColor.surface.copy(alpha = 0.96f)
    val cardBorderColor = ThemeColor.font.copy(alpha = if (isDark) 0.18f else 0.10f)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cardBackground)
            .border(width = 1.dp, color = cardBorderColor, shape = RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
    ) {
        // Width floors at 100dp. For example, maxWidth 140dp gives 140dp wide and 140 × 4/3 ≈
        // 186.7dp tall, a 3:4 portrait frame.
        val imageWidth = maxOf(100.dp, maxWidth)
        val imageHeight = imageWidth * 4f / 3f
        val density = LocalDensity.current
        // The pixel sizes are rounded from dp using the current density. They go to the URL helper
        // so the requested image matches the frame it is drawn in.
        val imageWidthPx = with(density) { imageWidth.roundToPx() }
        val imageHeightPx = with(density) { imageHeight.roundToPx() }
        // The URL is remembered on the source path and both pixel sizes, so it is rebuilt only
        // when the image or the measured width changes.
        val imageUrl = remember(item.imgsrc, imageWidthPx, imageHeightPx) {
            MediaUrlHelper.optimizedImageUrl(
                raw = item.imgsrc,
                widthPx = imageWidthPx,
                heightPx = imageHeightPx,
                baseUrl = "https://media.example"
            )
        }
        // The keys are exactly the three fields buildStatusText reads, so the badge updates when
        // any of them changes.
        val statusText = remember(item.myJoinStatTxt, item.myJoinStat, item.acvstatTxt) {
            buildStatusText(item)
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The frame height comes from imageHeight, not from the loaded image, so the card
            // keeps its size while the image loads or if it fails.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
                    .clip(RoundedCornerShape(14.dp))
            ) {
                // A blank URL gets a tinted placeholder of the same size instead of an image
                // request.
                if (imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f))
                    )
                }

                // The badge is drawn only for non-blank text. RoundedCornerShape(50) gives 50
                // percent corners, which makes a pill shape.
                if (!statusText.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(10.dp)
                            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = statusText,
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 11.sp
                        )
                    }
                }
            }

            // Titles longer than two lines are cut off with an ellipsis.
            Text(
                text = item.title,
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            // A null or whitespace-only time becomes empty and the row is skipped. For example, "
            // " hides the row, while " 8:00 " shows "8:00".
            val acvTime = item.acvtime?.trim().orEmpty()
            if (acvTime.isNotBlank()) {
                ActiveInfoRow(
                    vector = Icons.Outlined.CalendarToday,
                    text = acvTime
                )
            }

            ActiveAttendeeRow(item = item)
        }
    }
}

/**
 * Shows an optional 12dp icon before the text. When both iconRes and vector are passed, iconRes
 * wins; when neither is passed, only the text is shown.
 */
@Composable
private fun ActiveInfoRow(
    vector: ImageVector? = null,
    iconRes: Int? = null,
    text: String,
    maxLines: Int = 2
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        when {
            iconRes != null -> {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = ThemeColor.fontt
                )
            }
            vector != null -> {
                Icon(
                    imageVector = vector,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = ThemeColor.fontt
                )
            }
        }
        Text(
            text = text,
            color = ThemeColor.fontt,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines
        )
    }
}

/**
 * There are two layouts. With no join data, the organizer's avatar and name sit on the left and
 * the spacer pushes the join count to the far right. With join data, up to three overlapping
 * attendee avatars come first, the count follows them, and the trailing spacer takes the remaining
 * width.
 */
@Composable
private fun ActiveAttendeeRow(item: ActiveListItem) {
    // The text is remembered on joins and limitNum, the only fields buildJoinCountText reads. A
    // null result leaves the count text out of either layout.
    val joinCountText = remember(item.joins, item.limitNum) {
        buildJoinCountText(item)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (item.joinData.isEmpty()) {
            ActiveOrganizerIdentity(item = item)
            Spacer(modifier = Modifier.weight(1f))
            if (joinCountText != null) {
                Text(
                    text = joinCountText,
                    color = ThemeColor.fontt,
                    fontSize = 12.sp
                )
            }
        } else {
            // The -6dp spacing overlaps neighbouring avatars. Each avatar's border, drawn in the
            // page background color, outlines it against the one beneath.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy((-6).dp)
            ) {
                // take(3) caps the stack at three avatars, however many entries joinData holds.
                item.joinData.take(3).forEach { user ->
                    ActiveAvatar(url = user.avatar, size = 24.dp)
                }
            }
            if (joinCountText != null) {
                Text(
                    text = joinCountText,
                    color = ThemeColor.fontt,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun ActiveOrganizerIdentity(item: ActiveListItem) {
    // A uname that is null or blank after trimming falls back to a fixed organizer label.
    // Otherwise the trimmed name is shown on one line.
    val organizerName = item.uname?.trim().takeIf { !it.isNullOrBlank() } ?: "官方活动"
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        ActiveAvatar(url = item.avatar, size = 24.dp)
        Text(
            text = organizerName,
            color = ThemeColor.fontt,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A null url is passed to toAbsoluteUrl as an empty string. The result is remembered per url, and
 * whenever the final avatar URL is blank, a tinted circle of the same size stands in for the
 * image.
 */
@Composable
private fun ActiveAvatar(url: String?, size: Dp) {
    val avatarUrl = remember(url) {
        MediaUrlHelper.toAbsoluteUrl(
            raw = url.orEmpty(),
            baseUrl = "https://media.example"
        ).asAvatarUrl()
    }

    if (avatarUrl.isBlank()) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(ThemeColor.skeletonSecondary.copy(alpha = 0.60f))
        )
    } else {
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(width = 1.dp, color = ThemeColor.shopBg, shape = CircleShape),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Uses the same columns, padding and spacing as ActiveListGrid so the placeholders sit where the
 * real cards will appear. count placeholders are laid out, 8 by default.
 */
@Composable
private fun ActiveSkeletonGrid(modifier: Modifier = Modifier, count: Int = 8) {
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 12.dp,
            end = 12.dp,
            bottom = 90.dp
        ),
        verticalItemSpacing = 12.dp,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 渐进显现的卡片骨架
        items(count) { index -> ActiveListSkeletonCard(index) }
    }
}

/**
 * The alpha comes from progressiveSkeletonAlpha with the card's index, so the placeholders can
 * vary by position. The blocks stand in for the image, the title, two text lines and the attendee
 * row.
 */
@Composable
private fun ActiveListSkeletonCard(index: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(progressiveSkeletonAlpha(index))
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColor.surface.copy(alpha = 0.55f))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // aspectRatio(0.75f) is width over height, so a 140dp wide block is about 186.7dp tall,
        // the same 3:4 frame as the real card image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(14.dp))
                .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .height(20.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(ThemeColor.skeletonPrimary.copy(alpha = 0.45f))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.78f)
                .height(14.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(ThemeColor.skeletonPrimary.copy(alpha = 0.30f))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.54f)
                .height(14.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(ThemeColor.skeletonPrimary.copy(alpha = 0.26f))
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.40f))
            )
            Box(
                modifier = Modifier
                    .width(48.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.28f))
            )
            // The spacer pushes the last block to the right edge, where the join count sits in the
            // real organizer layout.
            Spacer(modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .width(36.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.28f))
            )
        }
    }
}

/**
 * Shows a centered icon, a title, an optional message and a reload button. The message and its
 * spacer are added only when message is non-blank.
 */
@Composable
private fun ActiveEmptyState(
    message: String?,
    onRefresh: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Outlined.EventBusy,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = ThemeColor.fontt
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "暂无活动",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        if (!message.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = message,
                color = ThemeColor.fontt,
                fontSize = 13.sp
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = onRefresh,
            colors = ButtonDefaults.buttonColors(
                containerColor = ThemeColor.accent,
                contentColor = ThemeColor.fonts
            )
        ) {
            Text(text = "重新加载")
        }
    }
}

/**
 * Shown as a full-width row below the cards while the next page is loading.
 */
@Composable
private fun LoadingFooter() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TyLoadingIndicator(
            modifier = Modifier.size(24.dp),
            color = ThemeColor.primary,
            strokeWidth = 2.dp
        )
        Text(
            text = "加载中...",
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * Marks the end of the list once hasMore is false and at least one activity is shown.
 */
@Composable
private fun EndFooter() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "END",
            color = ThemeColor.fontt.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.8.sp
        )
    }
}

/**
 * Picks the badge text in priority order. First comes the trimmed myJoinStatTxt if it is
 * non-blank. Next comes a fixed label when myJoinStat is 1 or 2. Last comes the trimmed
 * acvstatTxt, or null when that is blank. For example, myJoinStatTxt "  " with myJoinStat 2 gives
 * the status-2 label, and myJoinStat 0 with acvstatTxt null gives null, so no badge is shown.
 */
private fun buildStatusText(activity: ActiveListItem): String? {
    val joinStatText = activity.myJoinStatTxt?.trim().orEmpty()
    if (joinStatText.isNotBlank()) return joinStatText

    return when (activity.myJoinStat) {
        1 -> "报名中"
        2 -> "已报名"
        else -> activity.acvstatTxt?.trim().takeIf { !it.isNullOrBlank() }
    }
}

/**
 * Returns null for zero or negative joins, which hides the count. A null limitNum counts as 0. For
 * example, joins 5 with limitNum 20 gives "报名 5/20", and joins 5 with limitNum null or 0 gives
 * "已报名 5".
 */
private fun buildJoinCountText(activity: ActiveListItem): String? {
    if (activity.joins <= 0) return null
    val limit = activity.limitNum ?: 0
    return if (limit > 0) {
        "报名 ${activity.joins}/$limit"
    } else {
        "已报名 ${activity.joins}"
    }
}
