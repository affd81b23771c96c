/*
 * Renders the home feed by collecting the view model's state flows and choosing between a skeleton
 * grid, shown while the first page loads, and the post waterfall grid. Both grids get the same
 * header modules. A network error overlay covers the screen only when there are no posts, and a
 * pull-to-refresh indicator is drawn on top of everything. A product slot's state is loaded on
 * entry and again on every custom-content refresh event, and its grid placement is rebuilt
 * whenever the slot value changes. Post clicks are split into video playback or plain navigation,
 * and pinned items are dismissed in the model before the click is forwarded.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.R
import com.dalrorel.ty.data.CustomContentRefreshBus
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.customContentProductPlacement
import com.dalrorel.ty.ui.components.PostWaterfallGrid
import com.dalrorel.ty.ui.components.SkeletonWaterfallGrid
import com.dalrorel.ty.ui.components.rememberCustomContentSlotState
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.FeedViewModel

/**
 * Every callback defaults to a no-op. The grid state is a parameter so the caller can keep scroll
 * position across recreations of this screen.
 */
@Composable
fun FeedScreen(
    model: FeedViewModel = viewModel(),
    state: LazyStaggeredGridState = rememberLazyStaggeredGridState(),
    onPostClick: (Post) -> Unit = {},
    onVideoPlay: (List<Post>, Int) -> Unit = { _, _ -> },
    onPostDetail: (Post) -> Unit = {},
    onSearchClick: () -> Unit = {},
    onMessageClick: () -> Unit = {},
    onNotifyClick: () -> Unit = {},
    onBannerClick: () -> Unit = {},
    onTabClick: () -> Unit = {},
    onFollowClick: () -> Unit = {},
    onLikeClick: () -> Unit = {},
    onCommentClick: () -> Unit = {},
    onShareClick: () -> Unit = {},
    onDismissBanner: () -> Unit = {},
    onDismissPinnedActivity: (Long) -> Unit = {},
    onDismissPinnedProduct: (Int) -> Unit = {},
    onPinnedProductClick: () -> Unit = {},
    onActivityClick: (Long) -> Unit = {},
    onProductIdClick: (String) -> Unit = {},
    onTagClick: (Int) -> Unit = {},
    onMessageItemClick: (UnifiedMessageItem) -> Unit = {},
    onUserClick: (Long) -> Unit = {},
) {
    // Each delegate recomposes the screen when its flow emits, so every branch below always sees
    // the latest model values.
    val posts by model.posts.collectAsState()
    val hasMore by model.hasMore.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val isRefreshing by model.isRefreshing.collectAsState()
    val showNetworkError by model.showNetworkError.collectAsState()
    val errorMessage by model.errorMessage.collectAsState()

    // This key must match the one passed to the placement builder below, or the placement would
    // describe a different slot.
    val productSlotState = rememberCustomContentSlotState("home_feed_product_list_second")
    val productSlot = productSlotState.slot
    // Keyed on the slot value, so the placement is rebuilt only when the loaded slot changes, not
    // on every recomposition.
    val productSlotPlacement = remember(productSlot) {
        customContentProductPlacement(productSlotState.slot, "home_feed_product_list_second")
    }

    // Keyed on the remembered state object, so this forced load runs once per state instance
    // rather than on each recomposition.
    LaunchedEffect(productSlotState) { productSlotState.load(force = true) }

    // Reload the product slot whenever custom content is refreshed
    LaunchedEffect(productSlotState) {
        // This is kept separate from the initial load because collect suspends until the effect
        // leaves composition, and the first load must not wait for a bus event.
        CustomContentRefreshBus.events.collect { productSlotState.load(force = true) }
    }

    // Runs only when the post count changes, so the isLoading and hasMore values it logs are the
    // ones at that moment.
    LaunchedEffect(posts.size) {
        println("🔍 [FeedScreen] 数据状态: posts=${posts.size}条, isLoading=$isLoading, hasMore=$hasMore")
    }

    // The spinner follows the model's isRefreshing flag rather than the gesture, so it stays
    // visible until the model finishes refreshing.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { model.refresh() },
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
            .pullRefresh(pullRefreshState),
    ) {
        // The skeleton appears only for the very first load. Once any post exists, later loading
        // shows as the grid footer instead. An empty list that is not loading falls through to the
        // real grid with no posts.
        if (posts.isEmpty() && isLoading) {
            SkeletonWaterfallGrid(
                modifier = Modifier.fillMaxSize(),
                header = {
                    HomeModulesContainer(
                        modifier = Modifier,
                        onSearchClick = onSearchClick,
                        onMessageClick = onMessageClick,
                        onNotifyClick = onNotifyClick,
                        onBannerClick = onBannerClick,
                        onTabClick = onTabClick,
                        onFollowClick = onFollowClick,
                        onLikeClick = onLikeClick,
                        onCommentClick = onCommentClick,
                        onShareClick = onShareClick,
                        onDismissBanner = onDismissBanner,
                        onDismissPinnedActivity = onDismissPinnedActivity,
                        onDismissPinnedProduct = onDismissPinnedProduct,
                        onProductIdClick = onProductIdClick,
                        onPinnedProductClick = onPinnedProductClick,
                        onTagClick = onTagClick,
                        onMessageItemClick = onMessageItemClick,
                        onUserClick = onUserClick,
                    )
                },
            )
        } else {
            PostWaterfallGrid(
                posts = posts,
                onPostClick = { post ->
                    println("点击帖子: ${post.id}, 类型: ${if (post.isVideo == 1) "视频" else "图文"}")
                    if (post.isVideo == 1) {
                        // Videos open in a player over the list of video posts only
                        val videoPosts = posts.filter { it.isVideo == 1 }
                        // The index is taken within the filtered list. For example, with posts
                        // [video A, image B, video C], tapping C gives videoPosts [A, C] and index
                        // 1. indexOfFirst yields -1 if no id matches.
                        val videoIndex = videoPosts.indexOfFirst { it.id == post.id }
                        println("🎬 [FeedScreen] 打开视频列表，总数: ${videoPosts.size}, 当前索引: $videoIndex")
                        onVideoPlay(videoPosts, videoIndex)
                    } else {
                        onPostClick(post)
                    }
                },
                onImageClick = { imgPost -> onPostDetail(imgPost) },
                onPinnedActivityClick = { id -> model.dismissPinnedActivity(id); onActivityClick(id) },
                onPinnedProductClick = { productId ->
                    productId.toIntOrNull()?.let { model.dismissPinnedProduct(it) }
                    onProductIdClick(productId)
                },
                onTagClick = { id -> onTagClick(id) },
                productSlotPlacement = productSlotPlacement,
                onProductSlotClick = onDismissPinnedActivity,
                modifier = Modifier.fillMaxSize(),
                gridState = state,
                header = {
                    HomeModulesContainer(
                        modifier = Modifier,
                        onSearchClick = onSearchClick,
                        onMessageClick = onMessageClick,
                        onNotifyClick = onNotifyClick,
                        onBannerClick = onBannerClick,
                        onTabClick = onTabClick,
                        onFollowClick = onFollowClick,
                        onLikeClick = onLikeClick,
                        onCommentClick = onCommentClick,
                        onShareClick = onShareClick,
                        onDismissBanner = onDismissBanner,
                        onDismissPinnedActivity = onDismissPinnedActivity,
                        onDismissPinnedProduct = onDismissPinnedProduct,
                        onProductIdClick = onProductIdClick,
                        onPinnedProductClick = onPinnedProductClick,
                        onTagClick = onTagClick,
                        onMessageItemClick = onMessageItemClick,
                        onUserClick = onUserClick,
                    )
                },
                isLoadingMore = isLoading && posts.isNotEmpty(),
                isAllLoaded = !hasMore && posts.isNotEmpty(),
                onNeedLoadMore = { post ->
                    if (hasMore && !isLoading) {
                        // The guard stops repeated loadMore calls while a page is in flight or
                        // after the last page has arrived.
                        model.loadMore()
                    }
                },
            )
        }

        // Declared after the grids in the Box so it draws over them. Because it requires an empty
        // list, an error during a later load keeps the existing posts visible.
        if (showNetworkError && posts.isEmpty()) {
            // Falls back to a fixed message when the model supplies no error text.
            NetworkErrorOverlay(errorMessage = errorMessage ?: "网络不可用，请检查网络", onRetry = { model.retryLoading() })
        }

        // Placed last in the Box so the indicator draws above both the grid and the error overlay.
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = ThemeColor.surface,
            contentColor = ThemeColor.font,
        )
    }
}

/**
 * The opaque theme background fills the whole Box, hiding the empty grid beneath. The retry button
 * calls the supplied callback directly.
 */
@Composable
private fun NetworkErrorOverlay(errorMessage: String, onRetry: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(ThemeColor.bg), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(horizontal = 32.dp),
        ) {
            // A 72dp circular badge with a faint border that holds the icon.
            Box(
                modifier = Modifier.size(72.dp).background(ThemeColor.surface, shape = CircleShape).border(1.dp, ThemeColor.font.copy(
                    alpha = 0.08f,
                ), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No content description is set, so accessibility services skip the icon and read
                // only the texts below it.
                Icon(
                    painter = painterResource(R.drawable.ic_wifi_slash),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ThemeColor.fontSecondary,
                )
            }
            Text(text = "网络不可用", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(text = errorMessage, color = ThemeColor.fontSecondary, fontSize = 12.sp)
            // Background and border come before padding in the modifier chain, so the padding sits
            // inside the drawn rounded shape.
            TextButton(
                onClick = onRetry,
                modifier = Modifier
                    .background(ThemeColor.surface, RoundedCornerShape(16.dp))
                    .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Text("重新连接", color = ThemeColor.font, fontSize = 13.sp)
            }
        }
    }
}
