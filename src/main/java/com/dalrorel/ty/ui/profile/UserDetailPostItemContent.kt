/*
 * Renders a single post of a staggered grid from a fixed list, with a click handler built from the
 * shared states and services held by this class. Each call picks the post by index, reuses a
 * remembered PostClickHandler for it, and hands that handler to PostCard as the card's click
 * action.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.PostCard
import kotlinx.coroutines.CoroutineScope

internal class UserDetailPostItemContent(
    private val items: List<Post>,
    private val scope: CoroutineScope,
    private val postsState: MutableState<List<Post>>,
    private val apiService: ApiService,
    private val userId: Long,
    private val shouldFilterRestrictedPosts: Boolean,
    private val onPostClick: (Post) -> Unit,
    private val onVideoPostClick: ((List<Post>, Int) -> Unit)?,
    private val selectedVideoPostsState: MutableState<List<Post>>,
    private val selectedVideoIndexState: MutableState<Int>,
    private val showVideoDetailState: MutableState<Boolean>
) {
    // Renders one post card of the staggered grid at the given index.
    @Composable
    operator fun invoke(
        itemScope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val post = items[index]
        // Keyed on the post and the listed collaborators, so the same handler survives
        // recomposition and is rebuilt only when one of these keys changes; showVideoDetailState
        // is passed to the handler but is not one of the keys.
        val postClickAction = remember(
            post,
            scope,
            postsState,
            apiService,
            userId,
            shouldFilterRestrictedPosts,
            onPostClick,
            onVideoPostClick,
            selectedVideoPostsState,
            selectedVideoIndexState
        ) {
            PostClickHandler(
                post = post,
                scope = scope,
                onPostClick = onPostClick,
                onVideoPostClick = onVideoPostClick,
                shouldFilterRestrictedPosts = shouldFilterRestrictedPosts,
                postsState = postsState,
                apiService = apiService,
                userId = userId,
                selectedVideoPostsState = selectedVideoPostsState,
                selectedVideoIndexState = selectedVideoIndexState,
                showVideoDetailState = showVideoDetailState
            )
        }
        PostCard(post, postClickAction)
    }
}
