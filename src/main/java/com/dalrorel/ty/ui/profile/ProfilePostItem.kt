/*
 * Renders one cell of the user's own post grid. The post at the index becomes a profile card whose
 * click action receives the full posts State and the shared selection states, so a tap can fill in
 * the video list, index or selected post and raise a detail flag. While hasMore is true, the cell
 * also starts a paging effect through profileViewModel for its post.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.ProfileViewModel

internal class ProfilePostItem(
    private val items: List<Post>,
    private val posts: State<List<Post>>,
    private val profileViewModel: ProfileViewModel,
    private val selectedVideoPosts: MutableState<List<Post>>,
    private val selectedVideoIndex: MutableState<Int>,
    private val showVideoDetail: MutableState<Boolean>,
    private val selectedPost: MutableState<Post?>,
    private val showImageDetail: MutableState<Boolean>,
    private val hasMore: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        val post = items[index]

        ProfilePostCard(
            post = post,
            onClick = remember(post, posts) {
                // Remembered against the post and the posts State object, not the list it holds,
                // so a new page of posts does not rebuild the action for cells that stay on
                // screen.
                ShowPostDetailAction(
                    post = post,
                    posts = posts,
                    selectedVideoPosts = selectedVideoPosts,
                    selectedVideoIndex = selectedVideoIndex,
                    showVideoDetail = showVideoDetail,
                    selectedPost = selectedPost,
                    showImageDetail = showImageDetail
                )
            }
        )

        // Runs once per post while more pages are available
        if (hasMore.value) {
            // The effect runs again whenever this cell re-enters composition, for example after
            // scrolling away and back, because LaunchedEffect starts anew each time it is
            // composed.
            LaunchedEffect(post.id) { LoadMoreProfilePostsEffect(profileViewModel, post)() }
        }
    }
}
