/*
 * Renders one cell of a staggered-grid feed by choosing a card for the entry at the given index: a
 * custom product placement, or a post shown as a wrap design, activity, product, group-buy or
 * plain post card. Typed posts fall back to a plain post card when their payload is null. Each
 * post cell registers an appearance effect keyed by the post. Cells holding one of the last four
 * posts launch a load-more trigger, and `posts` is used only to find that position.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostGroupBuyProductInfo
import com.dalrorel.ty.data.model.PostProductInfo

/** 瀑布流单格内容 */
internal class PostWaterfallItemContent(
    private val items: List<PostWaterfallEntry>,
    private val onOpenUserDetail: ((Long) -> Unit)?,
    private val onWrapClick: (Post) -> Unit,
    private val onActivityClick: (Long) -> Unit,
    private val onPostClick: (Post) -> Unit,
    private val showDistance: Boolean,
    private val onProductClick: (String) -> Unit,
    private val onGroupBuyClick: (Int) -> Unit,
    private val onLoadMore: ((Post) -> Unit)?,
    private val posts: List<Post>
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        when (val item = items[index]) {
            is PostWaterfallEntry.CustomProductPlacement -> {
                CustomContentProductPlacementCard(
                    placement = item.placement,
                    style = CustomContentProductPlacementCardStyle.HomeFeed,
                    onTargetClick = onOpenUserDetail
                )
            }
            is PostWaterfallEntry.PostItem -> {
                val post = item.post
                // The post counts as appeared while its cell is composed; leaving reports how long it
                // was seen.
                DisposableEffect(postItemKey(post), effect = PostAppearedEffect(post))

                // Branch order matters: a wrap-design post takes the wrap card whatever its
                // itemType, and only then is itemType matched.
                when {
                    post.isWrapDesign -> WrapDesignFeedCard(post, PostWrapClickAction(post, onWrapClick))
                    post.itemType == "home_activity" -> {
                        val activity = post.feedActivityItem
                        // An activity-typed post without activity data still renders, as a plain
                        // post card.
                        if (activity != null) {
                            FeedActivityCard(
                                activity,
                                ActivityClickAction(post, onActivityClick, activity)
                            )
                        } else {
                            PostCard(post, PostClickAction(post, onPostClick), showDistance)
                        }
                    }
                    post.itemType == "home_product" -> {
                        val product = post.feedProductItem
                        // Same fallback as the activity branch, here when the product payload is
                        // null.
                        if (product != null) {
                            FeedProductCard(
                                product,
                                ProductClickAction(post, onProductClick, product)
                            )
                        } else {
                            PostCard(post, PostClickAction2(post, onPostClick), showDistance)
                        }
                    }
                    post.itemType == "home_groupbuy" -> {
                        val groupBuy = post.feedGroupBuyItem
                        // Same fallback again, here when the group-buy payload is null.
                        if (groupBuy != null) {
                            FeedGroupBuyCard(
                                groupBuy,
                                GroupBuyClickAction(post, onGroupBuyClick, groupBuy)
                            )
                        } else {
                            PostCard(post, PostClickAction3(post, onPostClick), showDistance)
                        }
                    }
                    else -> PostCard(post, PostClickAction4(post, onPostClick), showDistance)
                }

                // 接近列表末尾（最后 4 条内）时触发加载更多
                if (onLoadMore != null && posts.indexOf(post) >= posts.size - 4) {
                    // Keyed on Unit, so the trigger runs once when this cell enters composition
                    // and not on recomposition. With 20 posts, the posts at indices 16 to 19
                    // qualify. indexOf returns the first match, so a duplicated post is judged by
                    // its earliest position.
                    LaunchedEffect(Unit, block = PostLoadMoreTrigger(onLoadMore, post))
                }
            }
        }
    }
}
