/*
 * Shows the signed-in user's activity sign-ups as a pull-to-refresh, paged list driven by
 * MyActiveJoinListViewModel. The screen collects the view model's items, hasMore, errorMessage and
 * loadPhase flows, asks it for a first load once, and picks among a skeleton, an empty or error
 * state, and the list. Inside the list, each composed card offers itself to loadMoreIfNeeded so
 * the view model can fetch the next page. MyActiveJoinCard builds one row from the item and its
 * nested active record, using the private text helpers at the end of the file for status, time,
 * title and price fallbacks.
 */
package com.dalrorel.ty.ui.active

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.ActivitySpecKind
import com.dalrorel.ty.data.api.MyActiveJoinListItem
import com.dalrorel.ty.ui.components.ProgressiveSkeletonList
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.viewmodel.MyActiveJoinListViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect

/**
 * Entry composable for the list; onBack is used by both the system back gesture and the top bar
 * arrow, and onItemClick gets the tapped item unchanged.
 */
@Composable
fun MyActiveJoinListScreen(
    viewModel: MyActiveJoinListViewModel = viewModel(),
    onBack: () -> Unit,
    onItemClick: (MyActiveJoinListItem) -> Unit
) {
    val items by viewModel.items.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val loadPhase by viewModel.loadPhase.collectAsState()
    // The three flags come from the single loadPhase value. Because initialEmpty also needs an
    // empty list, an Initial phase that already holds items shows the list, not the skeleton.
    val refreshing = loadPhase == MyActiveJoinListViewModel.LoadPhase.Refreshing
    val initialEmpty = loadPhase == MyActiveJoinListViewModel.LoadPhase.Initial && items.isEmpty()
    val loadingMore = loadPhase == MyActiveJoinListViewModel.LoadPhase.LoadingMore

    // Logs a line whenever the item count, phase or error changes; it has no effect on the UI.
    LaunchedEffect(items.size, loadPhase, errorMessage) {
        println("📌 [MyActiveJoinListScreen] items=${items.size} phase=$loadPhase error=$errorMessage")
    }

    // Keyed on Unit, so it runs when the screen enters composition and not on recomposition;
    // whether a request is actually made is left to loadIfNeeded.
    LaunchedEffect(Unit) {
        viewModel.loadIfNeeded()
    }

    BackHandler(onBack = onBack)

    // The indicator's spinning state follows the Refreshing phase, so it stops only when the view
    // model leaves that phase, not when the gesture ends.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = { viewModel.refresh() }
    )

    Box(modifier = Modifier
        .fillMaxSize()
        .background(ThemeColor.shopBg)) {
        // contentWindowInsets is zeroed, so innerPadding carries only the top bar height and no
        // system bar insets.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("我的活动") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                        }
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
                    .background(ThemeColor.shopBg)
                    .pullRefresh(pullRefreshState)
            ) {
                // Order matters: the skeleton branch is checked first, so an empty list shows
                // EmptyState only once the phase is no longer Initial. When a refresh runs over a
                // non-empty list, the list stays on screen under the indicator.
                when {
                    initialEmpty -> {
                        ProgressiveSkeletonList(
                            modifier = Modifier.fillMaxSize(),
                            count = 6,
                            horizontalPadding = 12.dp,
                            topPadding = 16.dp,
                            itemSpacing = 12.dp,
                            cornerRadius = 16.dp,
                            lineCount = 2
                        )
                    }

                    items.isEmpty() -> {
                        // Shown for an empty result and for a failed load with no items; the
                        // button reuses refresh, so the same phase handling applies.
                        EmptyState(
                            error = errorMessage,
                            onAction = { viewModel.refresh() }
                        )
                    }

                    else -> {
                        // errorMessage is passed as a load-more error, so any non-blank error from
                        // the view model appears at the bottom of a non-empty list.
                        MyActiveJoinListContent(
                            list = items,
                            hasMore = hasMore,
                            isLoadingMore = loadingMore,
                            loadMoreError = errorMessage,
                            onLoadMore = { item -> viewModel.loadMoreIfNeeded(item) },
                            onItemClick = onItemClick
                        )
                    }
                }

                // Drawn after the content inside the same Box, so it sits on top of whichever
                // branch was chosen.
                PullRefreshIndicator(
                    refreshing = refreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    backgroundColor = ThemeColor.surface,
                    contentColor = ThemeColor.font
                )
            }
        }
    }
}

/**
 * Renders the cards and the footer rows; the 90dp bottom padding leaves room below the last
 * footer.
 */
@Composable
private fun MyActiveJoinListContent(
    list: List<MyActiveJoinListItem>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    onLoadMore: (MyActiveJoinListItem) -> Unit,
    onItemClick: (MyActiveJoinListItem) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items are keyed by jid, so jid must be unique across all loaded pages; a duplicate jid
        // makes LazyColumn throw.
        items(list, key = { it.jid }) { item ->
            // The view model decides whether this item should trigger the next page
            LaunchedEffect(item.jid, hasMore, isLoadingMore) {
                if (hasMore && !isLoadingMore) onLoadMore(item)
            }
            MyActiveJoinCard(
                item = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onItemClick(item) }
            )
        }

        // Footer rows are independent ifs, so the loading row, the end marker and the error text
        // can appear together.
        if (isLoadingMore) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = ThemeColor.accent
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(
                        text = "加载中...",
                        color = ThemeColor.fontt,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // The end marker needs a non-empty list, so an empty result never shows it. In practice
        // the parent only renders this composable for non-empty lists.
        if (!hasMore && list.isNotEmpty()) {
            item {
                Text(
                    text = "没有更多报名了",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                    color = ThemeColor.fontt,
                    fontSize = 12.sp
                )
            }
        }

        // The smart cast from isNullOrBlank lets loadMoreError be used as a non-null String inside
        // the item.
        if (!loadMoreError.isNullOrBlank()) {
            item {
                Text(
                    text = loadMoreError,
                    modifier = Modifier.padding(top = 6.dp),
                    color = ThemeColor.fontt,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * One card: a 92dp image or placeholder on the left, and on the right a status chip with join
 * time, title, optional time and location rows, and a spec and price line.
 */
@Composable
fun MyActiveJoinCard(
    item: MyActiveJoinListItem,
    modifier: Modifier = Modifier
) {
    val surface = ThemeColor.surface
    val active = item.active
    val imgUrl = resolveImageUrl(active?.imgsrc)
    val statusText = statusText(item)
    val statusColor = statusColor(item)

    Row(
        modifier = modifier
            .background(surface, RoundedCornerShape(16.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A blank URL from resolveImageUrl gets a same-sized tinted box, so the text column lines
        // up the same way with or without an image.
        if (imgUrl.isNotBlank()) {
            AsyncImage(
                model = imgUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(92.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The chip text and chip color are chosen separately: a server-supplied
                // joinstatTxt replaces the text, while the color still follows joinstat.
                Text(
                    text = statusText,
                    modifier = Modifier
                        .background(statusColor.copy(alpha = 0.14f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = joinTimeText(item),
                    color = ThemeColor.fontt,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }

            Text(
                text = titleText(item),
                color = ThemeColor.font,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // Time and location rows are left out entirely when the nested active record is null
            // or the field is blank after trimming.
            item.active?.acvtime?.trim()?.takeIf { it.isNotBlank() }?.let { time ->
                InfoRow(icon = Icons.Outlined.CalendarToday, text = time)
            }

            item.active?.location?.trim()?.takeIf { it.isNotBlank() }?.let { location ->
                InfoRow(icon = Icons.Outlined.Map, text = location)
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Blank parts are dropped before joining, e.g. title "A" and subtitle " " give
                // "A", while both present give "A · B". If both are blank, the whole label is left
                // out.
                val specLine = listOf(item.displaySpecTitle, item.displaySpecSubtitle)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                if (specLine.isNotBlank()) {
                    // Itinerary items label the line with the date wording, and every other spec
                    // kind uses the spec wording.
                    val label = if (item.specKind == ActivitySpecKind.ITINERARY) "日期" else "规格"
                    Text(
                        text = "$label：$specLine",
                        color = ThemeColor.fontt,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The weighted spacer pushes the price to the right edge even when the spec text
                // is absent.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = priceText(item),
                    color = ThemeColor.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Small icon-plus-text row used for the optional time and location lines.
 */
@Composable
private fun InfoRow(
    icon: ImageVector,
    text: String
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = ThemeColor.fontt
        )
        Text(
            text = text,
            color = ThemeColor.fontt,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

/**
 * Centered empty placeholder. The error text appears only when non-blank, and the button calls
 * onAction.
 */
@Composable
private fun EmptyState(
    error: String?,
    onAction: () -> Unit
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
        Text(text = "暂无报名记录", color = ThemeColor.font, fontSize = 16.sp)
        if (!error.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = error, color = ThemeColor.fontt, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = onAction,
            colors = ButtonDefaults.buttonColors(
                containerColor = ThemeColor.accent,
                contentColor = ThemeColor.fonts
            )
        ) {
            Text("刷新")
        }
    }
}

/**
 * Formats to the device's default locale and time zone; only used by joinTimeText.
 */
private val JOIN_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/**
 * Returns "" for null or blank input, which the card treats as no image; otherwise it passes the
 * trimmed value and a fixed fallback base to MediaUrlHelper.toAbsoluteUrl.
 */
private fun resolveImageUrl(raw: String?): String {
    val cleaned = raw?.trim().orEmpty()
    if (cleaned.isBlank()) return ""
    return MediaUrlHelper.toAbsoluteUrl(
        raw = cleaned,
        fallbackBase = "https://img.app.example"
    )
}

/**
 * Prefers the trimmed joinstatTxt. Otherwise a null joinstat counts as 0, and only 2 maps to the
 * first label, so 0, 1 and any other value share the second label.
 */
private fun statusText(item: MyActiveJoinListItem): String {
    val text = item.joinstatTxt?.trim().orEmpty()
    if (text.isNotBlank()) return text
    return when (item.joinstat ?: 0) {
        2 -> "已报名"
        else -> "报名中"
    }
}

/**
 * A composable because it reads ThemeColor values. 2 gets the accent color, 1 gets a fixed color,
 * and null, 0 or any other value gets the secondary font color.
 */
@Composable
private fun statusColor(item: MyActiveJoinListItem): Color {
    return when (item.joinstat ?: 0) {
        2 -> ThemeColor.accent
        1 -> Color(0xFFFFA726)
        else -> ThemeColor.fontt
    }
}

/**
 * Falls back to a generic label when the active record is missing or its title is blank after
 * trimming.
 */
private fun titleText(item: MyActiveJoinListItem): String {
    val title = item.active?.title?.trim().orEmpty()
    return if (title.isNotBlank()) title else "活动"
}

/**
 * atime is treated as seconds and multiplied by 1000L for milliseconds; e.g. atime 1 formats the
 * instant 1000 ms after the epoch. A null, zero or negative value shows "-".
 */
private fun joinTimeText(item: MyActiveJoinListItem): String {
    val atime = item.atime ?: 0
    if (atime <= 0) return "-"
    return JOIN_TIME_FORMAT.format(atime * 1000L)
}

/**
 * The item's own sprice wins over the active record's acvprice, and 0.0 is used when both are
 * null. Any value at or below zero shows the free label. Otherwise the price is given two decimals
 * in the default locale, e.g. 12.5 gives "¥12.50".
 */
private fun priceText(item: MyActiveJoinListItem): String {
    val price = item.sprice ?: item.active?.acvprice ?: 0.0
    if (price <= 0.0) return "免费"
    return "¥" + String.format(Locale.getDefault(), "%.2f", price)
}
