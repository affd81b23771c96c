/*
 * Shows a list of posts as a two-column staggered feed, plus a matching skeleton while the feed
 * loads. PostWaterfallGrid builds an entry list: every post in order, with an optional custom
 * product slot spliced in. Each entry is keyed by its own key, and drawing each cell is handed to
 * PostWaterfallItemContent. A full-width header row, a loading row and an end row wrap around the
 * entries. SkeletonWaterfallGrid uses the same column count, spacing and padding, so the layout
 * does not jump when real data replaces it. PostCard draws one post, using calculateCardHeight for
 * the cover and formatCount for likes, and postItemKey gives each kind of feed item a distinct
 * string key.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import kotlin.math.max
import kotlin.math.min

/**
 * The caller owns gridState, so the scroll position survives recomposition and page loads.
 * onImageClick falls back to onPostClick unless a separate handler is given. isLoadingMore and
 * isAllLoaded are checked independently: if both are true, the loading row and the end row both
 * appear.
 */
@Composable
fun PostWaterfallGrid(
    posts: List<Post>,
    onPostClick: (Post) -> Unit,
    onImageClick: (Post) -> Unit = onPostClick,
    onPinnedActivityClick: (Long) -> Unit = {},
    onPinnedProductClick: (String) -> Unit = {},
    onTagClick: (Int) -> Unit = {},
    productSlotPlacement: CustomContentProductPlacement? = null,
    onProductSlotClick: ((Long) -> Unit)? = null,
    showDistance: Boolean = false,
    modifier: Modifier = Modifier,
    gridState: LazyStaggeredGridState,
    header: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 80.dp),
    isLoadingMore: Boolean = false,
    isAllLoaded: Boolean = false,
    onNeedLoadMore: ((Post) -> Unit)? = null
) {
    // 自定义商品模块插在第一条帖子之后（没有帖子时放在最前）
    val waterfallItems: List<PostWaterfallEntry> = remember(posts, productSlotPlacement) {
        // Wrapped in remember keyed on posts and productSlotPlacement, so the list is rebuilt only
        // when one of those two inputs changes, not on every recomposition.
        mutableListOf<PostWaterfallEntry>().apply {
            addAll(posts.map { PostWaterfallEntry.PostItem(it) })
            productSlotPlacement?.let { p ->
                val insertIndex = minOf(1, size)
                add(insertIndex, PostWaterfallEntry.CustomProductPlacement(p))
            }
        }
    }
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        state = gridState,
        modifier = modifier,
        contentPadding = contentPadding,
        verticalItemSpacing = 12.dp,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is emitted before the items, so it always occupies index 0 and spans both
        // columns.
        if (header != null) {
            item(span = StaggeredGridItemSpan.FullLine) {
                Column(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                    header()
                }
            }
        }
        // Arguments are passed by position, so their order must match PostWaterfallItemContent's
        // parameter order. Both the merged entry list and the raw posts list are passed, because
        // entry indices shift by one after the slot.
        val itemContent = PostWaterfallItemContent(
            waterfallItems, onProductSlotClick, onImageClick, onPinnedActivityClick, onPostClick,
            showDistance, onPinnedProductClick, onTagClick, onNeedLoadMore, posts
        )
        // Keys come from the entries and must be unique across the whole list, since the lazy grid
        // rejects a repeated key. They also let scroll position and item state follow an entry
        // when pages are appended.
        items(waterfallItems.size, key = { waterfallItems[it].key }) { index ->
            itemContent(this, index)
        }
        // A loading row while the next page is on its way, an end row once every page is loaded.
        if (isLoadingMore) {
            // Spans both columns so the spinner sits centred under the whole feed instead of in
            // one column.
            item(span = StaggeredGridItemSpan.FullLine) {
                Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    TyLoadingIndicator(modifier = Modifier.size(24.dp))
                }
            }
        }
        // The end row is pure text and has no click handler.
        if (isAllLoaded) {
            item(span = StaggeredGridItemSpan.FullLine) {
                Text(
                    text = "没有更多了",
                    color = ThemeColor.fontSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().padding(12.dp).wrapContentWidth(Alignment.CenterHorizontally)
                )
            }
        }
    }
}

/**
 * 瀑布流加载骨架屏：复用瀑布流布局，卡片高度交错，配合渐进式透明度
 */
@Composable
fun SkeletonWaterfallGrid(
    skeletonCount: Int = 8,
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 80.dp)
) {
    // 骨架占位卡片高度，高低错落
    val skeletonCardHeights = listOf(240.dp, 200.dp, 280.dp, 220.dp, 260.dp, 210.dp)
    // The skeleton grid has no state parameter, so its scroll position is separate from the real
    // grid's.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = modifier,
        contentPadding = contentPadding,
        verticalItemSpacing = 12.dp,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (header != null) {
            item(span = StaggeredGridItemSpan.FullLine) {
                Column(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                    header()
                }
            }
        }
        // The index cycles through the six heights, so index 7 gives 7 % 6 = 1, which is 200dp.
        // The same index also drives the card's alpha.
        items(skeletonCount) { index ->
            SkeletonPostCard(index, skeletonCardHeights[index % skeletonCardHeights.size])
        }
    }
}

@Composable
private fun SkeletonPostCard(index: Int, cardHeight: Dp) {
    // Fades the whole card, including its border, by a value derived from the card's position in
    // the list.
    val alpha = progressiveSkeletonAlpha(index)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(alpha)
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs.copy(alpha = 0.6f))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The cover placeholder takes the cycled height, so neighbouring cards end at different
        // heights, as real covers do.
        Box(modifier = Modifier.fillMaxWidth().height(cardHeight).clip(RoundedCornerShape(10.dp)).background(ThemeColor.bgf.copy(alpha = 0.7f)))
        // The two bars stand in for the two-line title; the second bar is 60% wide to look like a
        // shorter last line.
        Box(modifier = Modifier.fillMaxWidth().height(12.dp).background(ThemeColor.bgf.copy(alpha = 0.6f), RoundedCornerShape(6.dp)))
        Box(modifier = Modifier.fillMaxWidth(0.6f).height(12.dp).background(ThemeColor.bgf.copy(alpha = 0.6f), RoundedCornerShape(6.dp)))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // 18dp circle, the same size as the real author avatar in PostCard.
            Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(ThemeColor.bgf.copy(alpha = 0.7f)))
            Box(modifier = Modifier.fillMaxWidth(0.4f).height(10.dp).background(ThemeColor.bgf.copy(alpha = 0.6f), RoundedCornerShape(6.dp)))
        }
    }
}

@Composable
fun PostCard(
    post: Post,
    onClick: () -> Unit = {},
    showDistance: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The cover's height is computed from the post's stated dimensions before the image
            // loads, so the card does not resize once loading finishes. Crop fills that box.
            AsyncImage(
                model = post.coverImage,
                contentDescription = post.content,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(calculateCardHeight(post))
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // The play badge appears only when isVideo equals exactly 1.
            if (post.isVideo == 1) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .size(28.dp)
                        .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "视频",
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
            // 距离标签显示在封面左下角
            if (showDistance && !post.displayDistance.isNullOrBlank()) {
                // Sits at bottom-start, and the privacy badge sits at bottom-end, so the two do
                // not overlap on the cover.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.LocationOn,
                        contentDescription = "距离",
                        modifier = Modifier.size(10.dp),
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                    Text(
                        text = post.displayDistance ?: "",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 11.sp
                    )
                }
            }
            PostPrivacyBadge(
                post = post,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // 瀑布流卡片信息排版：标题区块 -> 用户/点赞区块。
            if (post.content.isNotEmpty()) {
                // Shown only for non-empty content and cut to two lines with an ellipsis, so card
                // height varies mainly through the cover.
                Text(
                    text = post.content,
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight with fill = false lets this block shrink when space is tight, so the
                // author name ellipsizes while the like count keeps its full width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1f, fill = false)
                ) {
                    AsyncImage(
                        model = post.authorAvatar.asAvatarUrl(),
                        contentDescription = post.authorName,
                        modifier = Modifier.size(18.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Text(
                        text = post.authorName,
                        color = ThemeColor.fontSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_heart_off),
                        contentDescription = "点赞",
                        modifier = Modifier.size(13.dp),
                        tint = ThemeColor.fontSecondary.copy(alpha = 0.5f)
                    )
                    Text(
                        text = formatCount(post.likeCount),
                        color = ThemeColor.fontSecondary.copy(alpha = 0.7f),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/**
 * Scales the image's aspect ratio to a 200-unit reference width, then clamps the result between
 * 120dp and 200 / 0.75 ≈ 266.7dp. For example, 1080×720 gives 133.3dp; 1080×1920 gives 355.6dp,
 * clamped to 266.7dp; 1000×400 gives 80dp, raised to 120dp. A missing or non-positive width or
 * height gives 200dp.
 */
private fun calculateCardHeight(post: Post): Dp {
    val width = post.width ?: 0
    val height = post.height ?: 0
    return if (width > 0 && height > 0 && width.toFloat().isFinite() && height.toFloat().isFinite()) {
        val mapped = max(120f, min(height.toFloat() * 200f / width.toFloat(), 200f / 0.75f))
        mapped.dp
    } else {
        200.dp
    }
}

/**
 * Integer division drops the remainder above 10000, so 12345 gives "1w" and 29999 gives "2w".
 * Counts from 1000 up to 9999 keep one decimal, so 1234 gives "1.2k". Smaller counts, including
 * negative ones, are printed as they are.
 */
private fun formatCount(count: Int): String {
    return when {
        count >= 10000 -> "${count / 10000}w"
        count >= 1000 -> String.format("%.1fk", count / 1000.0)
        else -> count.toString()
    }
}

/**
 * 统一帖子项 key。
 */
internal fun postItemKey(post: Post): String {
    // Each prefix keeps items of different kinds apart, even when they share a numeric id. When
    // the type-specific id is null, post.id is used instead. The wrap check comes first, so a
    // wrap-design post is keyed "wrap_…" whatever its itemType. For example, a home_product post
    // whose product has pid 9 gets "product_9".
    return when {
        post.isWrapDesign -> "wrap_${post.wrapId ?: post.id}"
        post.itemType == "home_activity" -> "activity_${post.aid ?: post.id}"
        post.itemType == "home_product" -> "product_${post.feedProductItem?.pid ?: post.id}"
        post.itemType == "home_groupbuy" -> "groupbuy_${post.feedGroupBuyItem?.gpid ?: post.id}"
        else -> "post_${post.id}"
    }
}
