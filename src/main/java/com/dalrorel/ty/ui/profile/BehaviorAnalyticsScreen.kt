/*
 * Shows a behavior analytics screen with overall counts and ranked lists. The top-level composable
 * gets a BehaviorAnalyticsViewModel, starts loadData when it first enters composition, and calls
 * it again from the refresh icon or the retry button. It copies the view model's loading flag,
 * error message, overview and lists into locals, and a when block chooses one of three layouts: a
 * spinner, an error view, or four card sections. Each list section caps its entries and renders
 * them through the shared RankRow, or shows EmptyHint when its list is empty. Event type
 * identifiers become display labels through formatEventType.
 */
package com.dalrorel.ty.ui.profile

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.BehaviorOverview
import com.dalrorel.ty.data.api.BehaviorTopInviter
import com.dalrorel.ty.data.api.PopularFeature
import com.dalrorel.ty.data.api.SearchKeyword
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.BehaviorAnalyticsViewModel

import java.util.Locale

@Composable
fun BehaviorAnalyticsScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
    // recompositions reuse the same view model and its loaded data.
    val viewModel: BehaviorAnalyticsViewModel = viewModel()
    val isLoading = viewModel.isLoading
    val errorMessage = viewModel.errorMessage
    val overview = viewModel.overview
    val popularFeatures = viewModel.popularFeatures
    val searchKeywords = viewModel.searchKeywords
    val inviteAnalysis = viewModel.inviteAnalysis

    // The Unit key never changes, so this effect runs once when the screen enters composition
    // rather than on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadData()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar(
            title = "行为分析",
            onBack = onBack,
            onRefresh = viewModel::loadData
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The order of branches matters. The spinner shows only while loading with no overview
            // yet, so a refresh over existing data keeps the old sections visible. An error
            // message takes the next priority and replaces the sections even if data was loaded
            // before.
            when {
                isLoading && overview == null -> {
                    LoadingView()
                }
                errorMessage != null -> {
                    ErrorView(errorMessage, viewModel::loadData)
                }
                else -> {
                    // With no overview, no error and no load running, the overview card is
                    // skipped, but the three list sections still render, each with its empty hint.
                    overview?.let { OverviewSection(it) }
                    PopularFeaturesSection(popularFeatures)
                    SearchKeywordsSection(searchKeywords)
                    // A null inviteAnalysis is treated as an empty list, so the invite section
                    // shows the empty hint instead of disappearing.
                    InviteAnalysisSection(inviteAnalysis?.topInviters ?: emptyList())
                }
            }
        }
    }
}

@Composable
private fun TopBar(
    title: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onBack),
            tint = ThemeColor.font
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The weight takes all free width in the row, which pushes the refresh icon to the right
        // edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = ThemeColor.font,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新",
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onRefresh),
            tint = ThemeColor.font
        )
    }
}

@Composable
private fun LoadingView() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 80.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fully qualified name is needed because the private LoadingView in this file
            // shadows the shared component. An unqualified call here would recurse into itself.
            com.dalrorel.ty.ui.components.LoadingView(size = 30.dp)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "加载中...",
                color = ThemeColor.fontSecondary,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Shows the view model's message as given, under a fixed heading, with a button that runs the
 * caller's retry action.
 */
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
        Text(
            text = message,
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary)
        ) { Text("重试") }
    }
}

@Composable
private fun OverviewSection(overview: BehaviorOverview) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, shape = MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("总体统计")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            MetricCard(title = "总用户数", value = overview.totalUsers.toString(), modifier = Modifier.weight(1f))
            MetricCard(title = "活跃用户", value = overview.activeUsers.toString(), modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            MetricCard(title = "总事件数", value = overview.totalEvents.toString(), modifier = Modifier.weight(1f))
            // The rate is printed with one decimal and a literal percent sign, written as the %%
            // escape, with no multiplication. A value of 12.345 shows as "12.3%", and 0.5 shows as
            // "0.5%". The default locale may use a comma as the decimal separator.
            MetricCard(
                title = "活跃率",
                value = String.format(Locale.getDefault(), "%.1f%%", overview.activityRate),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun PopularFeaturesSection(list: List<PopularFeature>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, shape = MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("热门功能 TOP 10")
        if (list.isEmpty()) {
            EmptyHint()
        } else {
            // Only the first ten entries are shown, in the order received. Ranks count from 1, and
            // shorter lists show every entry.
            list.take(10).forEachIndexed { index, item ->
                RankRow(
                    rank = index + 1,
                    title = formatEventType(item.eventType),
                    subtitle = "${item.uniqueUsers} 用户使用",
                    value = item.usageCount.toString()
                )
            }
        }
    }
}

@Composable
private fun SearchKeywordsSection(list: List<SearchKeyword>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, shape = MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("热门搜索 TOP 10")
        if (list.isEmpty()) {
            EmptyHint()
        } else {
            // An empty value is passed on purpose, so RankRow leaves out the right-hand text and
            // the search count appears only in the subtitle.
            list.take(10).forEachIndexed { index, item ->
                RankRow(
                    rank = index + 1,
                    title = item.keyword,
                    subtitle = "${item.searchCount} 次",
                    value = ""
                )
            }
        }
    }
}

@Composable
private fun InviteAnalysisSection(list: List<BehaviorTopInviter>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, shape = MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("邀请效果 TOP 5")
        if (list.isEmpty()) {
            EmptyHint()
        } else {
            // At most five inviters are shown. A null uname falls back to a label built from
            // inviterUid. The "%.0f" format rounds totalValue to a whole number, so 12.6 prints as
            // "13".
            list.take(5).forEachIndexed { index, item ->
                RankRow(
                    rank = index + 1,
                    title = item.uname ?: "用户${item.inviterUid}",
                    subtitle = "邀请 ${item.totalInvitees} 人 | 价值 ${String.format(Locale.getDefault(), "%.0f", item.totalValue)}",
                    value = ""
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = ThemeColor.font,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The number is drawn large above its caption. The caller's modifier is applied before background
 * and padding, so a weight from the parent Row sizes the whole card.
 */
@Composable
private fun MetricCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(ThemeColor.bgs, shape = MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = value,
            color = ThemeColor.font,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = title,
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun RankRow(rank: Int, title: String, subtitle: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 40dp rank column keeps titles aligned whether the rank has one or two digits.
        // Ranks 1 to 3 get a heavier weight.
        Text(
            text = "#$rank",
            modifier = Modifier.width(40.dp),
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp,
            fontWeight = if (rank <= 3) FontWeight.SemiBold else FontWeight.Medium
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = ThemeColor.font,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // An empty subtitle skips the second line entirely instead of leaving a blank text
            // line.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = ThemeColor.fontSecondary,
                    fontSize = 11.sp
                )
            }
        }
        // The right-hand value is drawn only when it is non-empty. In this file, only the popular
        // features section passes one.
        if (value.isNotEmpty()) {
            Text(
                text = value,
                color = ThemeColor.font,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * A single-row placeholder, an icon and a fixed hint text, shared by the three list sections when
 * their list is empty.
 */
@Composable
private fun EmptyHint() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UnifiedEmptyStateIcon(Modifier.size(18.dp))
        Text(
            text = "暂无数据",
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
    }
}

// "group.some_action" becomes "Some action"; anything without exactly one dot is returned unchanged.
private fun formatEventType(eventType: String): String {
    // String.split with a String argument matches the dot literally, not as a regex. "a.b.c"
    // yields three parts and is returned unchanged.
    val parts = eventType.split(".")
    if (parts.size == 2) {
        // Only the part after the dot is kept, with underscores turned into spaces.
        // "search.keyword_query" becomes "keyword query". A trailing dot such as "group." yields
        // an empty result.
        val action = parts[1].replace("_", " ")
        // Only the first character is title-cased, using the default locale, and already-uppercase
        // or non-letter first characters are kept. "keyword query" becomes "Keyword query".
        return action.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
    return eventType
}
