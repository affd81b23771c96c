/*
 * Shows a user's published activities as a two-column staggered grid of cards, driven by
 * StateFlows that the screen collects from MyPublishedActivitiesViewModel. A first load is
 * triggered keyed on userId, a refresh runs whenever refreshToken changes to a nonzero value, and
 * each composed card can ask the view model for the next page. Until a load has finished, or when
 * the list is empty, a LazyColumn placeholder shows the optional header above an empty-state
 * message. The same content runs either inside a Scaffold with a top bar, or embedded with
 * showScaffold false, where it adds its own pull-to-refresh gesture and indicator.
 */
package com.dalrorel.ty.ui.active

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper

/**
 * The header slot is drawn full width above the content in both the grid and the placeholder.
 * shopStyle switches the page background and paddings. showBackHandler lets a host that handles
 * back itself turn off the system back interception.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun MyPublishedActivitiesScreen(
    userId: Long,
    onBack: () -> Unit,
    onActivityClick: (ActiveListItem) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MyPublishedActivitiesViewModel = viewModel(),
    header: (@Composable () -> Unit)? = null,
    showScaffold: Boolean = true,
    showBackHandler: Boolean = true,
    shopStyle: Boolean = false,
    refreshToken: Long = 0L,
    onPublish: (() -> Unit)? = null
) {
    val activities by viewModel.activities.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val hasLoadedOnce by viewModel.hasLoadedOnce.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // True only before any load has completed and while no items exist. If the view model already
    // holds items, the grid shows at once, even though hasLoadedOnce is false.
    val isInitialLoading = !hasLoadedOnce && activities.isEmpty()
    val pageBg = if (shopStyle) ThemeColor.shopBg else ThemeColor.bg
    val topGap = 12.dp
    // The larger shop-style bottom padding keeps the last cards scrollable above whatever the host
    // draws at the bottom.
    val bottomPadding = if (shopStyle) 96.dp else 24.dp
    val listHorizontalPadding = if (shopStyle) 16.dp else 12.dp

    // Runs on first composition and again each time userId changes. Whether a request is actually
    // made is left to loadIfNeeded.
    LaunchedEffect(userId) {
        viewModel.loadIfNeeded(userId)
    }

    // Also runs on first composition, so the 0L guard keeps the default token from forcing a
    // second load. A host forces a reload by passing a new nonzero value, for example going from 1
    // to 2. Passing the same value again does not relaunch the effect.
    LaunchedEffect(refreshToken) {
        if (refreshToken != 0L) {
            viewModel.refresh(userId)
        }
    }

    if (showBackHandler) {
        BackHandler(onBack = onBack)
    }

    // The hasLoadedOnce check keeps the pull indicator still during the first fetch, which shows
    // the placeholder instead. Any later isLoading, including a next-page load, makes this true.
    val isRefreshing = isLoading && hasLoadedOnce
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh(userId) }
    )

    // Shared by both layouts. innerPadding is the Scaffold's padding, or zero when embedded.
    val content: @Composable (PaddingValues) -> Unit = { innerPadding ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(pageBg)
                .padding(innerPadding)
                .then(
                    if (!showScaffold) {
                        // Pull-to-refresh is attached only in embedded mode. With the Scaffold,
                        // swipe refreshing is not wired, and only refreshToken or a userId change
                        // reloads.
                        Modifier.pullRefresh(pullRefreshState)
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // During the first load the empty state is passed no onPublish, so the create button
            // cannot appear before the list is known.
            if (isInitialLoading) {
                PublishedActivityPlaceholderContent(
                    header = header,
                    topGap = topGap,
                    bottomPadding = bottomPadding,
                    pageBg = pageBg,
                    horizontalPadding = listHorizontalPadding,
                    emptyContent = { EmptyPublishedActivitiesState(onPublish = null) }
                )
            } else {
                // A finished load with no items shows the same empty state, now with the host's
                // publish action if one was given.
                if (activities.isEmpty()) {
                    PublishedActivityPlaceholderContent(
                        header = header,
                        topGap = topGap,
                        bottomPadding = bottomPadding,
                        pageBg = pageBg,
                        horizontalPadding = listHorizontalPadding,
                        emptyContent = { EmptyPublishedActivitiesState(onPublish = onPublish) }
                    )
                } else {
                    // Fixed(2) always gives two columns whatever the width. Cards vary in height
                    // only through title lines and optional date and sign-up rows, since each
                    // image keeps a 4:3 ratio.
                    LazyVerticalStaggeredGrid(
                        columns = StaggeredGridCells.Fixed(2),
                        modifier = Modifier
                            .fillMaxSize()
                            .background(pageBg),
                        contentPadding = PaddingValues(
                            start = listHorizontalPadding,
                            top = topGap,
                            end = listHorizontalPadding,
                            bottom = bottomPadding
                        ),
                        verticalItemSpacing = 12.dp,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        if (header != null) {
                            // FullLine span makes the header cover both columns instead of taking
                            // one cell.
                            item(span = StaggeredGridItemSpan.FullLine) {
                                header()
                            }
                        }
                        // aid is the item key, so it must be unique in the list. Lazy layouts
                        // throw on duplicate keys. Stable keys also keep each card's remembered
                        // URL tied to its item when the list changes.
                        items(
                            activities,
                            key = { it.aid }
                        ) { activity ->
                            PublishedActivityCard(
                                item = activity,
                                modifier = Modifier.clickable { onActivityClick(activity) }
                            )
                            // Request the next page while more items are available and nothing is loading.
                            if (hasMore && !isLoading) {
                                // Keyed by aid, so each item launches this once while it stays
                                // composed and the condition holds. When loading starts or hasMore
                                // turns false, the effect leaves composition. It relaunches for
                                // visible items once the condition holds again. Whether a page is
                                // fetched for a given item is decided by loadMoreIfNeeded.
                                LaunchedEffect(activity.aid) {
                                    viewModel.loadMoreIfNeeded(activity)
                                }
                            }
                        }
                        // Drawn as a full-width row after the last card, and only when the message
                        // has text. An error with an empty list falls into the placeholder branch,
                        // which does not show it.
                        errorMessage?.takeIf { it.isNotBlank() }?.let { error ->
                            item(span = StaggeredGridItemSpan.FullLine) {
                                Text(
                                    text = error,
                                    color = ThemeColor.fontt,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(start = 4.dp, top = 6.dp)
                                )
                            }
                        }
                    }
                }
            }

            if (!showScaffold) {
                // Aligned to the top center of the Box so it overlays the grid. It is only drawn
                // when the pullRefresh modifier above is attached.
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
    }

    if (showScaffold) {
        // Zero contentWindowInsets makes innerPadding cover only the top bar, not the system bars.
        // The host is expected to handle the system insets.
        Scaffold(
            containerColor = pageBg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            topBar = {
                TopAppBar(
                    title = { Text("我的活动", color = ThemeColor.font) },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            content = {
                                Icon(
                                    painter = painterResource(R.drawable.ic_arrow_left),
                                    contentDescription = "返回",
                                    tint = Color.Unspecified
                                )
                            }
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        titleContentColor = ThemeColor.font
                    )
                )
            }
        ) { innerPadding ->
            content(innerPadding)
        }
    } else {
        // Embedded mode has no top bar, so no padding is added.
        content(PaddingValues(0.dp))
    }
}

/**
 * Uses a LazyColumn so the header scrolls and is padded the same way as in the grid, and so
 * pull-to-refresh on the parent Box still gets nested scroll events.
 */
@Composable
private fun PublishedActivityPlaceholderContent(
    header: (@Composable () -> Unit)?,
    topGap: Dp,
    bottomPadding: Dp,
    pageBg: Color,
    horizontalPadding: Dp,
    emptyContent: @Composable () -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .fillMaxSize(),
        contentPadding = PaddingValues(
            start = horizontalPadding,
            top = topGap,
            end = horizontalPadding,
            bottom = bottomPadding
        )
    ) {
        if (header != null) {
            item {
                header()
            }
        }
        // The empty content sits 16dp below the header and is centered horizontally.
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                emptyContent()
            }
        }
    }
}

/**
 * Internal, so other screens in the module can reuse the card. Its height follows from the width
 * its parent gives it.
 */
@Composable
internal fun PublishedActivityCard(
    item: ActiveListItem,
    modifier: Modifier = Modifier
) {
    // Keyed on imgsrc, so the URL is rebuilt only when the source changes. A null source is turned
    // into an empty string before conversion.
    val imgUrl = remember(item.imgsrc) {
        MediaUrlHelper.toAbsoluteUrl(item.imgsrc.orEmpty(), baseUrl = "https://images.example")
    }
    // Surrounding spaces are removed, and a null or blank status falls back to a fixed label, so
    // the badge is never empty.
    val statusText = item.acvstatTxt?.trim().orEmpty().ifBlank { "活动" }
    // A positive limit gives a count over the limit, e.g. joins 5 with limitNum 20 shows 5/20. A
    // null, zero or negative limit with joins 3 shows the plain count. With no limit and zero
    // joins the value is null, and no line is drawn.
    val joinText = when {
        (item.limitNum ?: 0) > 0 -> "已报名 ${item.joins}/${item.limitNum}"
        item.joins > 0 -> "${item.joins} 人已报名"
        else -> null
    }
    // Trimmed so that a date holding only whitespace hides the date row at the check below.
    val displayDate = item.acvtime?.trim().orEmpty()

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(ThemeColor.surface)
            .border(width = 1.dp, color = ThemeColor.font.copy(alpha = 0.06f), shape = RoundedCornerShape(18.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // BoxWithConstraints exposes the width the card gives the image, so the image height can
        // be derived from it.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f))
        ) {
            // A 3:4 portrait frame: a 150dp wide card gets a 200dp tall image. ContentScale.Crop
            // fills it without distortion.
            val imageHeight = this.maxWidth * 4f / 3f
            AsyncImage(
                model = imgUrl,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
                    .clip(RoundedCornerShape(14.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f)),
                contentScale = ContentScale.Crop
            )
            // Declared after the image so it is drawn on top, in the top-left corner. The 999dp
            // corner radius rounds the ends fully into a pill.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(statusText, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // A blank title is replaced with a fixed fallback, and long titles are cut to two lines
        // with an ellipsis.
        Text(
            text = item.title.ifBlank { "未命名活动" },
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (displayDate.isNotBlank()) {
            PublishedActivityInfoRow(
                vector = Icons.Filled.CalendarToday,
                text = displayDate
            )
        }
        joinText?.let {
            Text(it, color = ThemeColor.fontt, fontSize = 12.sp)
        }
    }
}

/**
 * A small secondary-colored icon beside text. The text is limited to maxLines, two by default, and
 * ends in an ellipsis when cut.
 */
@Composable
private fun PublishedActivityInfoRow(
    vector: ImageVector,
    text: String,
    maxLines: Int = 2
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            tint = ThemeColor.fontt,
            modifier = Modifier.size(12.dp)
        )
        Text(
            text = text,
            color = ThemeColor.fontt,
            fontSize = 12.sp,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Both callers place this inside the placeholder's centered Box. The large top padding pushes the
 * message well below any header.
 */
@Composable
private fun EmptyPublishedActivitiesState(
    onPublish: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 60.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_activity_tab_left),
            contentDescription = null,
            tint = ThemeColor.fontt,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        Text(
            text = "还没有发布活动",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = "发布后会自动展示在这里",
            color = ThemeColor.fontt,
            fontSize = 13.sp
        )
        // The button appears only when a publish action is supplied. It never appears during the
        // first load, since that caller passes null.
        if (onPublish != null) {
            Button(
                onClick = onPublish,
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent)
            ) {
                Text(text = "创建活动")
            }
        }
    }
}
