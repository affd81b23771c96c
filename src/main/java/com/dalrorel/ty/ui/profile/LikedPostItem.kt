/*
 * Renders one cell of the liked-posts grid. The post at the index becomes a profile card, and its
 * click action gets the liked list plus the shared selection states: video list, video index,
 * selected post and both detail flags. A tap can then set what the detail views show. While
 * likedHasMore is true, each cell starts a paging effect keyed on its post id.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.LikedPostsViewModel

internal class LikedPostItem(
    private val items: List<Post>,
    private val likedPosts: State<List<Post>>,
    private val likedPostsViewModel: LikedPostsViewModel,
    private val selectedVideoPosts: MutableState<List<Post>>,
    private val selectedVideoIndex: MutableState<Int>,
    private val showVideoDetail: MutableState<Boolean>,
    private val selectedPost: MutableState<Post?>,
    private val showImageDetail: MutableState<Boolean>,
    private val likedHasMore: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        val post = items[index]
        ProfilePostCard(
            post = post,
            onClick = remember(post, likedPosts) {
                // Remembered against the post and the likedPosts State object rather than its
                // current list, so the same action is kept across recompositions until either key
                // changes.
                ShowLikedPostDetailAction(
                    post = post,
                    likedPosts = likedPosts,
                    selectedVideoPosts = selectedVideoPosts,
                    selectedVideoIndex = selectedVideoIndex,
                    showVideoDetail = showVideoDetail,
                    selectedPost = selectedPost,
                    showImageDetail = showImageDetail
                )
            }
        )

        // Runs once per post while more pages are available
        if (likedHasMore.value) {
            LaunchedEffect(post.id) { LoadMoreLikedPostsEffect(likedPostsViewModel, post)() }
        }
    }
}
