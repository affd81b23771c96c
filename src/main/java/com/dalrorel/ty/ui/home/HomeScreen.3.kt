package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.groupbuy.GroupBuyHomeScreen
import com.dalrorel.ty.ui.theme.Space
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.FeedViewModel

// ── Nearby page ─────────────────────────────────────────────────────────────

@Composable
private fun NearbyPage() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            "附近",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = ThemeColor.font
        )
        Text(
            "附近的特友用户",
            fontSize = 14.sp,
            color = ThemeColor.fontSecondary
        )
    }
}

// ── GroupBuy page ───────────────────────────────────────────────────────────

@Composable
private fun GroupBuyPage(
    onOpenDetail: (Int) -> Unit,
    onCreate: (Int) -> Unit
) {
    // Both callbacks are passed through unchanged and take an Int argument.
    GroupBuyHomeScreen(onOpenDetail, onCreate)
}

// ── Feed page（推荐信息流）───────────────────────────────────────────────────

@Composable
private fun FeedPage() {
    // remember keeps the same FeedViewModel across recompositions, but a new one is created
    // whenever FeedPage leaves and re-enters the composition.
    val vm = remember { FeedViewModel() }
    val posts by vm.posts.collectAsState()
    val isRefreshing by vm.isRefreshing.collectAsState()
    val hasMore by vm.hasMore.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 12.dp)
        ) {
            // 瀑布流两列布局（按奇偶下标分列）
            val leftCol  = posts.filterIndexed { i, _ -> i % 2 == 0 }
            // Odd indices fill the right column, so with 5 posts the left column gets indices 0,
            // 2, 4 and the right gets 1, 3.
            val rightCol = posts.filterIndexed { i, _ -> i % 2 == 1 }
            // Rows follow the longer column, so an odd post count leaves the last row with only a
            // left card; 5 posts give 3 rows.
            val rowCount = maxOf(leftCol.size, rightCol.size)

            // Each row pairs posts by position rather than by height, so a tall card pushes its
            // whole row down and the columns never interleave.
            items(count = rowCount) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = Space.xs.dp, end = Space.xs.dp, bottom = Space.xs.dp),
                    horizontalArrangement = Arrangement.spacedBy(Space.xs.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        leftCol.getOrNull(row)?.let { PostCard(it) }
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        // When the right column is one short, getOrNull returns null on the last
                        // row and the box stays empty but still takes half the width.
                        rightCol.getOrNull(row)?.let { PostCard(it) }
                    }
                }
            }

            // 加载更多
            if (hasMore && !isRefreshing) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(Space.md.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }

            // 到底提示
            if (!hasMore && posts.isNotEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(Space.md.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("没有更多了", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
