/*
 * Renders one post cell of a staggered grid and triggers paging near the end of the list. For each
 * index it builds a select callback and a detail-opening action, remembered per post so
 * recomposition reuses them, and hands both to ModPostCard. When the post sits in the last four of
 * postsState, hasMore is true and nothing is loading, it launches loadMore.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.ModPostsViewModel

internal class PostItemContent(
    private val items: List<Post>,
    private val onSelectPost: (Post) -> Unit,
    private val viewModel: ModPostsViewModel,
    private val selectedDetailPostState: MutableState<Post?>,
    private val showImageDetailState: MutableState<Boolean>,
    private val showVideoDetailState: MutableState<Boolean>,
    private val postsState: androidx.compose.runtime.State<List<Post>>,
    private val hasMoreState: androidx.compose.runtime.State<Boolean>,
    private val isLoadingState: androidx.compose.runtime.State<Boolean>
) {
    @androidx.compose.runtime.Composable
    fun LazyStaggeredGridItemScope.invoke(index: Int) {
        // The index must be valid for items; the paging check below looks the post up in
        // postsState instead.
        val post = items[index]
        val onSelect = remember(onSelectPost, post) { PostSelectAction(onSelectPost, post) }
        val showDetail = remember(post) {
            PostDetailAction(post, selectedDetailPostState, showImageDetailState, showVideoDetailState)
        }
        ModPostCard(
            post = post,
            onSelect = onSelect,
            onShowDetail = showDetail
        )
        
        // Load the next page once one of the last four posts is composed.
        if (postsState.value.indexOf(post) >= postsState.value.size - 4 && hasMoreState.value && !isLoadingState.value) {
            val postId = post.id
            val loadMore = remember(viewModel) { LoadMoreAction(viewModel) }
            // Keyed on the post id, so the load starts once per post entering that window; with 20
            // posts, indices 16 to 19 qualify.
            LaunchedEffect(postId) {
                loadMore()
            }
        }
    }
}
