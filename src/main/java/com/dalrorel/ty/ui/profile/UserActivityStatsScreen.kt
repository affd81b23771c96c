/*
 * Renders an activity-statistics page that reads stats, a loading flag and an error message from a
 * view model, and calls loadStats on first entry, on pull-to-refresh and on retry. The scrollable
 * body shows one of three states: a spinner, the loaded figures, or an error with a retry button.
 * Loaded figures appear as four core metric cards, two cards for today, a 30-entry trend chart and
 * the update time. The chart scales each day's count against the largest count and draws a filled
 * area under a stroked line, with up to three date labels taken from the first, middle and last
 * entries.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.DailyActivityTrend
import com.dalrorel.ty.data.api.UserActivityStats
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.UserActivityStatsViewModel

// 用户活跃统计页面
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun UserActivityStatsScreen(onBack: () -> Unit) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so the same instance and
    // its loaded data survive recomposition.
    val viewModel: UserActivityStatsViewModel = viewModel()
    val stats = viewModel.stats
    val isLoading = viewModel.isLoading
    val errorMessage = viewModel.errorMessage

    // The indicator's refreshing flag follows isLoading, so the spinner stays visible until the
    // view model clears it. onRefresh only requests a reload.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isLoading,
        onRefresh = { viewModel.loadStats() }
    )

    // 页面进入时加载数据
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition, not on every
        // recomposition.
        viewModel.loadStats()
    }

    // pullRefresh sits on the outer Box so it can receive nested-scroll events from the scrolling
    // column inside. The indicator is declared last in the Box so it draws over the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
            .pullRefresh(pullRefreshState)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(title = "用户活跃统计", onBack = onBack)

            // The column must be scrollable. pullRefresh reacts to overscroll that a scrollable
            // child dispatches, so the gesture would not trigger without it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // The order of these checks matters. The full-page spinner appears only before the
                // first data arrives; a refresh over existing stats keeps showing them under the
                // pull indicator. Stats take priority over errorMessage, so an error after a
                // successful load leaves the old figures visible. When stats and errorMessage are
                // both null and nothing is loading, the body is empty.
                if (isLoading && stats == null) {
                    LoadingView()
                } else if (stats != null) {
                    CoreMetricsSection(stats!!)
                    Spacer(modifier = Modifier.height(16.dp))
                    TodayDataSection(stats!!)
                    Spacer(modifier = Modifier.height(16.dp))
                    TrendSection(stats!!.dailyTrend)
                    Spacer(modifier = Modifier.height(16.dp))
                    UpdateTimeSection(stats!!.updateTime)
                } else if (errorMessage != null) {
                    // Retry calls the same loadStats as pull-to-refresh, so both go through the
                    // view model's single loading path.
                    ErrorView(message = errorMessage!!) { viewModel.loadStats() }
                }
            }
        }

        PullRefreshIndicator(
            refreshing = isLoading,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = ThemeColor.surface,
            contentColor = ThemeColor.font
        )
    }
}

@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the 24dp icon is clickable; the title next to it does not trigger onBack.
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).clickable { onBack() },
            tint = ThemeColor.font
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = title,
            color = ThemeColor.font,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun LoadingView() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The name is fully qualified because the private LoadingView in this file shadows the
        // shared component. An unqualified call would recurse into this function.
        com.dalrorel.ty.ui.components.LoadingView(size = 30.dp)
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = "加载中...", color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
}

@Composable
private fun ErrorView(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "加载失败",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = message, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary)
        ) {
            Text("重试")
        }
    }
}

@Composable
private fun CoreMetricsSection(stats: UserActivityStats) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("核心指标")

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each card has weight(1f), so the two cards split the row's width equally after the
            // 12dp gap.
            MetricCard(
                label = "实时在线",
                value = stats.onlineCount.toString(),
                hint = "5分钟内活跃",
                modifier = Modifier.weight(1f)
            )
            MetricCard(
                label = "今日活跃 (DAU)",
                value = stats.todayActive.toString(),
                hint = "日活跃用户",
                modifier = Modifier.weight(1f)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            MetricCard(
                label = "本周活跃 (WAU)",
                value = stats.weekActive.toString(),
                hint = "周活跃用户",
                modifier = Modifier.weight(1f)
            )
            MetricCard(
                label = "本月活跃 (MAU)",
                value = stats.monthActive.toString(),
                hint = "月活跃用户",
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun TodayDataSection(stats: UserActivityStats) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("今日数据")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TodayMetricCard(
                label = "新增用户",
                value = stats.todayNewUsers.toString(),
                modifier = Modifier.weight(1f)
            )
            TodayMetricCard(
                label = "总用户数",
                value = stats.totalUsers.toString(),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun TrendSection(trend: List<DailyActivityTrend>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("30天活跃趋势")
        // An empty list gets a fixed-height placeholder in place of the chart, which keeps the
        // section's height stable.
        if (trend.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .background(ThemeColor.surface, MaterialTheme.shapes.medium),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    UnifiedEmptyStateIcon(modifier = Modifier.size(34.dp))
                    Text(text = "暂无趋势数据", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                }
            }
        } else {
            TrendChart(trend)
        }
    }
}

@Composable
private fun UpdateTimeSection(updateTime: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "更新时间: $updateTime",
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = ThemeColor.font,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The caller's modifier comes before background and padding, so a weight set by the caller decides
 * the width and the background fills all of it.
 */
@Composable
private fun MetricCard(
    label: String,
    value: String,
    hint: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(ThemeColor.surface, MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = value, color = ThemeColor.font, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = label, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        Text(text = hint, color = ThemeColor.fontSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun TodayMetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(ThemeColor.surface, MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = value, color = ThemeColor.font, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = label, color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun TrendChart(trend: List<DailyActivityTrend>) {
    // maxCount is the largest count, raised to at least 1 so the division below can never be by
    // zero. For counts [2, 5, 3], maxCount is 5. If every count is 0, maxCount is 1 and every
    // point sits on the bottom edge.
    val maxCount = (trend.maxOfOrNull { it.count } ?: 1).coerceAtLeast(1)
    val labels = buildTrendLabels(trend)
    val lineColor = ThemeColor.font
    val fillColor = lineColor.copy(alpha = 0.08f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
        ) {
            val width = size.width
            val height = size.height
            // Points are spread so the first is at the left edge and the last at the right. For a
            // 300px width and 4 entries, stepX is 100px. A single entry gives 0, which places its
            // point at x = 0.
            val stepX = if (trend.size <= 1) 0f else width / (trend.size - 1)

            val path = Path()
            trend.forEachIndexed { index, item ->
                val x = index * stepX
                // Canvas y grows downward, so the value is flipped. With a 180px height and
                // maxCount 5, a count of 5 maps to y = 0 (top) and a count of 0 maps to y = 180
                // (bottom).
                val y = height - (item.count.toFloat() / maxCount) * height
                if (index == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }

            // The fill copies the line, then closes it down to the bottom-right and bottom-left
            // corners. With two or more entries the last point is at x = width, so the right edge
            // of the fill is vertical.
            val fillPath = Path().apply {
                addPath(path)
                lineTo(width, height)
                lineTo(0f, height)
                close()
            }

            // The fill is drawn first so the stroked line stays on top of it.
            drawPath(path = fillPath, color = fillColor)
            drawPath(
                path = path,
                color = lineColor,
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
            )
        }

        if (labels.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            // SpaceBetween pins the first label to the left and the last to the right, matching
            // the first and last x positions. The middle label is centred between them, so it
            // lines up with its point only roughly.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                labels.forEach { label ->
                    Text(
                        text = label,
                        color = ThemeColor.fontSecondary,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}

private fun buildTrendLabels(trend: List<DailyActivityTrend>): List<String> {
    if (trend.isEmpty()) return emptyList()
    // The indices are the first, middle and last entries. distinct removes repeats in short lists:
    // size 1 gives [0], size 2 gives [0, 1], and size 30 gives [0, 15, 29]. sorted keeps the
    // labels in left-to-right order.
    val indices = listOf(0, trend.size / 2, trend.lastIndex).distinct().sorted()
    return indices.map { index -> formatDateLabel(trend[index].date) }
}

private fun formatDateLabel(dateString: String): String {
    // A string with exactly three dash-separated parts is shown as second/third, so "a-b-c"
    // becomes "b/c". Any other shape is returned unchanged.
    val parts = dateString.split("-")
    return if (parts.size == 3) "${parts[1]}/${parts[2]}" else dateString
}
