package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.PostCard
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.FeedViewModel

/**
 * Renders row index of a two-column feed; the columns may differ in length, so either side can run
 * out before rowCount.
 */
@Composable
private fun LazyItemScope.feedItem(
    index: Int,
    rowCount: Int,
    leftColumn: List<Post>,
    rightColumn: List<Post>,
    hasMore: State<Boolean>,
    viewModel: FeedViewModel
) {
    // Both cells take weight 1f, so with 12.dp spacing and 12.dp side padding each card gets half
    // the remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 左列
        if (index < leftColumn.size) {
            // The click handler reads the list again by index when clicked, not the post captured
            // at composition.
            PostCard(
                post = leftColumn[index],
                onClick = {
                    println("点击帖子: ${leftColumn[index].id}")
                },
                modifier = Modifier.weight(1f)
            )
        } else {
            // An empty weighted spacer keeps the lone card at half width instead of stretching
            // across the row.
            Spacer(modifier = Modifier.weight(1f))
        }
        // 右列
        if (index < rightColumn.size) {
            PostCard(
                post = rightColumn[index],
                onClick = {
                    println("点击帖子: ${rightColumn[index].id}")
                },
                modifier = Modifier.weight(1f)
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
    }

    // 显示到最后一行且还有更多时加载下一页
    if (index == rowCount - 1 && hasMore.value) {
        // Keyed on Unit, so the load fires once per composition of this last row; it fires again
        // only after the row leaves and re-enters composition, e.g. when new posts add rows.
        LaunchedEffect(Unit) {
            viewModel.loadMorePosts()
        }
    }
}

/**
 * 商城页面
 */
@Composable
private fun ShopPage() {
    // Placeholder page: two centred lines on the theme background, no interaction.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "商城",
            color = ThemeColor.font,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "特友商城",
            color = ThemeColor.fontSecondary,
            fontSize = 14.sp
        )
    }
}
