/*
 * Shows the saved version history of one trip plan as a tappable list, with pull-to-refresh and an
 * empty state. The screen gets a view model built for the given trip id, collects its versions and
 * loading flows, and calls load both when the screen first appears for that id and on each pull
 * gesture. Each version becomes a row. The row turns the creation time, in Unix seconds, into a
 * relative label and an absolute date, shows the editor's avatar and name with fallbacks, and
 * sends the version id upward when tapped.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.TripPlanUser
import com.dalrorel.ty.data.api.TripPlanVersionSummary
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.TripPlanVersionHistoryViewModel
import com.dalrorel.ty.viewmodel.TripPlanVersionHistoryViewModelFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Both opt-ins are needed: the pull-refresh API in Material and TopAppBar in Material3 are marked
 * experimental. Navigation is left to the caller, since back presses and row taps are only
 * forwarded through onBack and onSelectVersion.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TripPlanVersionHistoryScreen(
    tripId: Long,
    onBack: () -> Unit,
    onSelectVersion: (Long) -> Unit
) {
    // The factory passes tripId into the view model, but viewModel() only uses the factory when no
    // instance of this type exists yet in the current store. Otherwise it returns the existing
    // one.
    val viewModel: TripPlanVersionHistoryViewModel = viewModel(
        factory = TripPlanVersionHistoryViewModelFactory(tripId)
    )
    val versions by viewModel.versions.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Keyed on tripId, so the load runs when the screen enters composition and again only if the
    // id changes, not on every recomposition.
    LaunchedEffect(tripId) {
        viewModel.load()
    }
    // Sends the system back gesture to the same callback as the toolbar arrow.
    BackHandler { onBack() }

    // isLoading drives both this refresh state and the indicator below, so the spinner stays
    // visible until the view model clears the flag after a pull.
    val pullRefreshState = rememberPullRefreshState(refreshing = isLoading, onRefresh = { viewModel.load() })

    Scaffold(
        containerColor = ThemeColor.getShopBg(),
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "历史版本",
                        color = ThemeColor.getFont(),
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回",
                            tint = ThemeColor.getFont()
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = ThemeColor.getFont()
                )
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.getShopBg())
                .padding(padding)
                .pullRefresh(pullRefreshState)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A fixed hint card that always sits above the list, whether or not any versions
                // exist.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeColor.getSurface(),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    Text(
                        text = "每次点击保存后都会自动留档，可恢复到这些历史版本。",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        color = ThemeColor.getFont().copy(alpha = 0.78f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp
                    )
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeColor.getSurface(),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    // The empty card appears only once loading has finished with no versions.
                    // During a load with an empty list, an empty Column is shown instead, so the
                    // message does not flash before the first result arrives.
                    if (versions.isEmpty() && !isLoading) {
                        EmptyVersionHistoryCard()
                    } else {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            versions.forEachIndexed { index, version ->
                                TripPlanVersionRow(
                                    version = version,
                                    showDivider = index < versions.lastIndex,
                                    onClick = { onSelectVersion(version.id) }
                                )
                            }
                        }
                    }
                }
            }

            // Drawn after the Column inside the Box so it sits on top of the list, pinned to the
            // top centre.
            PullRefreshIndicator(
                refreshing = isLoading,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

@Composable
private fun TripPlanVersionRow(
    version: TripPlanVersionSummary,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    // A missing createdAt becomes 0, which both helpers treat as unknown. The relative label falls
    // back to its "just now" text and the absolute label to an empty string.
    val relative = relativeTime(version.createdAt ?: 0)
    val absolute = absoluteTime(version.createdAt ?: 0)
    val editor = version.editor

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take all the width the trailing chevron does not use,
            // so long names ellipsize instead of pushing the chevron off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = relative,
                        color = ThemeColor.getFont(),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = absolute,
                        color = ThemeColor.getFont().copy(alpha = 0.45f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Prefers resolvedAvatar, then avatar. With no editor, or neither field set,
                    // nothing loads and only the background colour shows. The 12dp corner radius
                    // on a 24dp box makes the image a circle.
                    AsyncImage(
                        model = editor?.resolvedAvatar ?: editor?.avatar ?: "",
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(ThemeColor.getBgs()),
                        contentScale = ContentScale.Crop
                    )
                    Text(
                        text = editorName(editor),
                        color = ThemeColor.getFont().copy(alpha = 0.8f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // A null summary, or one that trims to blank, is replaced by the fixed fallback
                // label, so this line always has text.
                Text(
                    text = version.summary?.trim()?.ifBlank { null } ?: "最后编辑",
                    color = ThemeColor.getFont().copy(alpha = 0.78f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = ThemeColor.getFont().copy(alpha = 0.28f),
                modifier = Modifier.size(16.dp)
            )
        }

        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 14.dp),
                color = ThemeColor.getFont().copy(alpha = 0.06f),
                thickness = 1.dp
            )
        }
    }
}

/**
 * Shown inside the list surface in place of the rows when a finished load returned no versions.
 */
@Composable
private fun EmptyVersionHistoryCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "还没有历史版本",
            color = ThemeColor.getFont(),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "有修改并保存一段时间后，这里会自动保留可恢复的版本快照。",
            color = ThemeColor.getFont().copy(alpha = 0.5f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Trims the editor's uname. A null editor, a null name or a blank name all give the fixed
 * collaborator label.
 */
private fun editorName(editor: TripPlanUser?): String {
    val name = editor?.uname?.trim().orEmpty()
    return name.ifBlank { "协作者" }
}

/**
 * Takes a Unix time in seconds and rounds down into minute, hour or day buckets, each showing at
 * least 1. For example, a diff of 59 gives 1 minute, 7200 gives 2 hours, and 90000 gives 1 day.
 */
private fun relativeTime(timestamp: Int): String {
    if (timestamp <= 0) return "刚刚"
    // The subtraction happens in Long, because currentTimeMillis is Long, before narrowing to Int.
    // Clamping at 0 means a timestamp slightly in the future shows as 1 minute ago rather than a
    // negative count.
    val diff = max(0, (System.currentTimeMillis() / 1000 - timestamp).toInt())
    return when {
        // The lower bound of 1 also covers diffs under 60 seconds, where diff / 60 would otherwise
        // print 0.
        diff < 3600 -> "${max(1, diff / 60)}分钟前"
        diff < 86_400 -> "${max(1, diff / 3600)}小时前"
        else -> "${max(1, diff / 86_400)}天前"
    }
}

private fun absoluteTime(timestamp: Int): String {
    if (timestamp <= 0) return ""
    // A new formatter is built on each call with a fixed pattern and Locale.CHINA, so no
    // SimpleDateFormat instance is shared between calls. It formats in the device's default time
    // zone.
    val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA)
    // Multiplying by the Long literal 1000L widens the value before the multiply. Any seconds
    // value above Int.MAX_VALUE / 1000 (about 2,147,483) therefore does not overflow Int on its
    // way to milliseconds.
    return formatter.format(Date(timestamp * 1000L))
}
